/*
 * Appends log entries to a file. It accepts the shapes that LogMessage.logData produces: a byte
 * buffer, a byte array, a temp file, or a list of these written in order.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

import kd.bos.olapServer.common.NotSupportedException

class SeqLogFileWriter(file: File) : Closeable {
    /**
     * Append mode makes every write land at the end of the file.
     */
    private val output = FileOutputStream(file, true)
    private val channel = output.channel

    fun write(cmdData: Any) {
        when (cmdData) {
            is ByteBuffer -> write(cmdData)
            is Iterable<*> -> write(cmdData)
            is File -> write(cmdData)
            is ByteArray -> write(cmdData)
            else -> throw NotSupportedException()
        }
    }

    private fun write(items: Iterable<*>) {
        for (item in items)
            if (item != null)
                write(item)
    }

    private fun write(value: ByteArray) {
        output.write(value)
    }

    private fun write(value: ByteBuffer) {
        channel.write(value)
        // The buffer's array goes back to the pool, so the buffer must not be used after this
        // write.
        BigStreamCache.release(value)
    }

    private fun write(file: File) {
        val length = file.length()
        file.inputStream().use { otherStream ->
            channel.transferFrom(otherStream.channel, channel.position(), length)
        }
        // The temp file is used up here, deleted once its bytes have been copied.
        file.delete()
    }

    fun flush() {
        output.flush()
    }

    override fun close() {
        channel.close()
        output.close()
    }
}
