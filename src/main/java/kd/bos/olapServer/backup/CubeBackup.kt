package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.OutputStream
import kd.bos.olapServer.storages.CubeWorkspace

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
    private fun prepare(): Long {
        TODO("cube backup")
    }

    override fun close() {
        items.forEach { it.close() }
        items.clear()
    }
}
