/*
 * Backs up one cube file in the phases CubeBackup drives. init records the length and may queue a
 * snapshot task. check compares a data file's row count with its workspace. writeManifest and
 * writeContent emit the entry and its LZMA stream, and close deletes the snapshot. Every read of
 * the source stops at the length recorded in init, so growth after init never reaches the backup.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * One file of the backup. init records its length; with needCopy a task snapshots that many bytes
 * to a temp file, which is what gets written.
 */
class FileBackup(
        private val sourcePath: String,
        val fileType: BackupFileType,
        val relativePath: String,
        private val needCopy: Boolean
) : IBackupItem {
    override val fileCount: Int get() = 1
    private var length = 0L
    private var copy: File? = null

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        // Becomes the manifest length; both the snapshot task and writeContent stop reading at it.
        length = File(sourcePath).length()
        if (needCopy) {
            // Captured in a local so the queued task copies exactly the length seen at this point.
            val size = length
            parallelTasks.add {
                val temp = File.createTempFile("backup_", ".tmp")
                copy = temp
                openSource(File(sourcePath), size).use { input -> temp.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    override fun check(context: SelectorContext) {
        if (fileType == BackupFileType.Data) {
            // Reads the count from the snapshot when one exists, so it describes the bytes that
            // will be written.
            context.checkRowCount(valuesCount((copy ?: File(sourcePath)).path), relativePath)
        }
    }

    override fun writeManifest(stream: DataOutputStream) {
        val path = relativePath.toByteArray(Charsets.UTF_8)
        // Entry layout: type ordinal byte, length long, path byte count int, then the UTF-8 path;
        // "measures/a.values" adds 17 path bytes.
        stream.writeByte(fileType.ordinal)
        stream.writeLong(length)
        stream.writeInt(path.size)
        stream.write(path)
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        // Both sizes are -1, so the encoder runs until the capped stream ends.
        openSource(copy ?: File(sourcePath), length).use { encoder.Code(it, stream, -1, -1, null) }
    }

    override fun close() {
        copy?.delete()
    }

    companion object {
        /**
         * The row count held in the head of a measure's .values file.
         */
        fun valuesCount(path: String): Int = ListMetadata(path, "olap.measure", true).use { it.count }
    }

    private fun openSource(file: File, size: Long): InputStream = LimitedInputStream(BufferedInputStream(FileInputStream(file)), size)

    /**
     * Stops at the recorded length even if the file has grown since.
     */
    private class LimitedInputStream(private val input: InputStream, private var left: Long) : InputStream() {
        override fun read(): Int {
            if (left <= 0) return -1
            val b = input.read()
            if (b >= 0) left--
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            // Clamps the request to what is left: with left = 10 and len = 4096 it asks the source
            // for only 10 bytes.
            val n = input.read(b, off, minOf(len.toLong(), left).toInt())
            if (n > 0) left -= n
            return n
        }

        override fun close() = input.close()
    }
}
