package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream
import kd.bos.olapServer.metadata.MetadataXFileDatabase
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * Writes one cube as a v4 backup stream: header, transaction version, manifest, LZMA properties,
 * then one LZMA stream per file.
 */
class CubeBackup(private val cubeWorkspace: CubeWorkspace, private val outputStream: OutputStream, private val rootPath: String) : Closeable {
    private val items = ArrayList<IBackupItem>()

    fun backup() {
        val version = prepare()
        val stream = DataOutputStream(BufferedOutputStream(outputStream))
        stream.write(BackupConstant.backupFileHeader_v4.toByteArray(Charsets.UTF_8))
        stream.writeLong(version)
        stream.writeInt(items.sumOf { it.fileCount })
        items.forEach { it.writeManifest(stream) }
        val encoder = Encoder()
        encoder.WriteCoderProperties(stream)
        items.forEach { it.writeContent(encoder, stream) }
        stream.flush()
    }

    /**
     * Collects the items (a FileBackup per metadata, data or other file, a KeysBackup per
     * workspace), runs init, then under the data read lock init again, the snapshot tasks, flush
     * and check. Returns the transaction version they hold.
     */
    private fun prepare(): Long = cubeWorkspace.metadataLock.enterRead {
        val subs = cubeWorkspace.subWorkspaces
        val cubeDir = File(rootPath, cubeWorkspace.metadata.name)
        val keyDirs = subs.map { File(it.path, "keys") }
        // Metadata goes first, as the key rebuild on recovery reads it; KeysBackup stands for the
        // raw key bitmaps.
        val files = cubeDir.walkTopDown().filter { f -> f.isFile && keyDirs.none { f.startsWith(it) } }
            .map { f ->
                val type = when {
                    f.name == MetadataXFileDatabase.FILE_NAME -> BackupFileType.Metadata
                    f.name.endsWith(".values") && f.parentFile.name == "measures" -> BackupFileType.Data
                    else -> BackupFileType.File
                }
                FileBackup(f.path, type, f.relativeTo(cubeDir).path, true)
            }.sortedBy { if (it.fileType == BackupFileType.Metadata) 0 else 1 }.toList()
        items.addAll(files)
        val keys = subs.map { KeysBackup(it, it.dataLock) }
        items.addAll(keys)
        val tasks = ArrayList<() -> Unit>()
        keys.forEach { it.init(tasks) }
        val locks = ArrayList<Closeable>()
        try {
            subs.forEach { locks.add(it.dataLock.readLock) }
            keys.forEach { it.init(tasks) }
            files.forEach { it.init(tasks) }
            tasks.forEach { it() }
            keys.forEach { it.flush() }
            // Each workspace's measure columns must hold its row count.
            val contexts = subs.associate { sub ->
                File(sub.path).path to SelectorContext().apply { checkRowCount(sub.inputRowList.count, sub.path) }
            }
            files.forEach { f -> contexts[File(cubeDir, f.relativePath).parentFile.parent]?.let { f.check(it) } }
            cubeWorkspace.transactionManager.lastCommittedTransactionId
        } finally {
            locks.forEach { it.close() }
        }
    }

    override fun close() {
        items.forEach { it.close() }
        items.clear()
    }
}
