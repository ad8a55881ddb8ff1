/*
 * Backs up each dimension's key column of a cube workspace into its own temp file, written through
 * a run-length int writer and described by a FileBackup entry of type Keys. copyRowsToTempFile
 * reads the key lists under the read lock and then appends only the rows not yet written, with one
 * task per dimension. flush pushes buffered output to the files and initialises the FileBackup
 * entries that writeManifest and writeContent then use. close closes the writers and deletes the
 * temp files.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import java.util.concurrent.Executors
import kd.bos.olapServer.backup.bigFile.RunLengthIntListWriter
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.ICubeDataLock
import kd.bos.olapServer.storages.selectors.ListIntSelector
import kd.bos.olapServer.storages.selectors.SelectorContext
import kotlin.io.use

class KeysBackup(
        private val cubeWorkspace: AbstractCubeWorkspace,
        val dataLock: ICubeDataLock
) : IBackupItem {

    override val fileCount get() = _files.size

    private val _fileBackups: Array<FileBackup>
    private val _files: Array<File>
    private val writers: Array<RunLengthIntListWriter>

    init {
        val dimensions = cubeWorkspace.metadata.dimensions

        // Temp files created so far are closed again if creating a later one fails
        val resources = ArrayList<AutoCloseable>()
        val safeFiles = try {
            val resourceList = ManagedResourceList(resources)
            Array(dimensions.count) { index ->
                val file = File.createTempFile("dim_" + dimensions[index].name, ".tmp")
                resourceList.put(SafeFile(file))
            }
        } catch (ex: Exception) {
            resources.forEach { it.close() }
            throw ex
        }
        // Index i in _files, writers and _fileBackups always refers to dimension i.
        _files = safeFiles.map { it.file }.toTypedArray()

        writers = Array(_files.size) { index ->
            RunLengthIntListWriter(BufferedOutputStream(FileOutputStream(_files[index])))
        }

        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        // Each entry targets partitionKey/<dimension name>.keys; for example, dimension Year maps
        // to partitionKey/Year.keys.
        _fileBackups = Array(_files.size) { index ->
            FileBackup(
                    _files[index].absolutePath,
                    BackupFileType.Keys,
                    Paths.get(partitionKey, dimensions[index].name.toString() + ".keys").toString(),
                    false
            )
        }
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        copyRowsToTempFile()
    }

    override fun check(context: SelectorContext) {
    }

    override fun writeManifest(stream: DataOutputStream) {
        _fileBackups.forEach { it.writeManifest(stream) }
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        _fileBackups.forEach { it.writeContent(encoder, stream) }
    }

    override fun close() {
        writers.forEach { it.close() }
        _files.forEach { it.delete() }
    }

    fun copyRowsToTempFile(): Int {
        var rowCount = 0
        // Only the list lookup and the row count happen under the read lock, so writing to disk
        // does not hold it. The first dimension's count stands for all the lists, and with no
        // dimensions rowCount stays 0.
        val keysList = dataLock.readLock.use {
            val keys = createKeysList()
            if (keys.isNotEmpty()) {
                rowCount = keys[0].count
            }
            keys
        }

        try {
            zipInt(keysList, rowCount)
        } finally {
            // Lists that are Closeable are released even when zipInt throws.
            keysList.forEach { (it as? Closeable)?.close() }
        }
        return rowCount
    }

    private fun createKeysList(): Array<IImmutableListInt> {
        val provider = cubeWorkspace.dataStorage.byteBufferProvider
        val selector = ListIntSelector(provider, cubeWorkspace.createSelectorContext())
        val dimensions = cubeWorkspace.metadata.dimensions
        return Array(dimensions.count) { index ->
            selector.getOrCreateImmutableListInt(dimensions[index])
        }
    }

    /**
     * Number of rows already written to every writer, so each later call appends only rows from
     * here onward.
     */
    private var _keyLastCount: Int = 0

    private var _isFirstZipInt: Boolean = true

    private fun zipInt(keysList: Array<IImmutableListInt>, rowCount: Int) {
        require(keysList.size == writers.size)
        // The first pass only writes whole blocks of 65536 rows
        val newRowCount = if (_isFirstZipInt) {
            _isFirstZipInt = false
            // For example, 150000 rows gives 150000 - 18928 = 131072, which is two full blocks.
            // The remainder waits for a later call.
            rowCount - rowCount % 65536
        } else {
            rowCount
        }

        // When no new rows exist, no executor is created and nothing is written.
        if (_keyLastCount < newRowCount) {
            val executor = Executors.newCachedThreadPool()
            val writeThreads = Array(keysList.size) { index ->
                val data = keysList[index]
                val writer = writers[index]
                executor.submit(Runnable {
                    // Every task reads _keyLastCount, which changes only after all the tasks have
                    // finished.
                    for (row in _keyLastCount until newRowCount) {
                        writer.write(data[row])
                    }
                })
            }
            // get blocks until each task finishes and rethrows a task's failure, so _keyLastCount
            // advances only after every writer has succeeded.
            writeThreads.forEach { it.get() }
            executor.shutdown()
            _keyLastCount = newRowCount
        }
    }

    fun flush() {
        writers.forEach { it.flush() }
        // Runs after the flush so the FileBackup entries are built over complete files.
        _fileBackups.forEach { it.init(mutableListOf()) }
    }
}
