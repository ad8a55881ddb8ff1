/*
 * Builds one sequence-log entry as bytes: a decimal id, a '#', then a JSON command or a text line,
 * ending with the line separator; for example, id 42 gives "42#" followed by the command. Byte
 * arrays come from the BigStreamCache pool. setOtherData keeps bulk data out of the buffer and
 * instead lists the id prefix, the cached buffer or temp file, and two line separators, which
 * logData exposes for SeqLogFileWriter to write in order.
 */
package kd.bos.olapServer.backup.sequenceLog

import com.fasterxml.jackson.core.io.NumberOutput

import java.nio.ByteBuffer

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

open class LogMessage {
    private var _cmdData = BigStreamCache.getOrCreateByteBuffer()
    private val numberCache = ByteArray(32)
    private var _logData: MutableList<Any>? = null

    val cmdData: ByteBuffer get() = _cmdData
    /**
     * A list once setOtherData has added content, otherwise just the command buffer.
     */
    val logData: Any get() = _logData ?: _cmdData

    fun setCommand(id: Long, cmd: CommandInfo?) {
        if (cmd == null)
            // A null command leaves an empty buffer, so nothing is written for it.
            _cmdData.limit(0)
        else {
            val cache = _cmdData
            // An array larger than 16 KB is not reused; a fresh 4 KB array starts the stream
            // instead.
            val bytes = if (cache.capacity() <= 16 * 1024) cache.array() else ByteArray(4 * 1024)
            val stream = RecycledByteArrayOutputStream(bytes, null)
            // outputLong writes the digits at the start of numberCache and returns the index after
            // the last digit, which is where the separator goes.
            val offset = NumberOutput.outputLong(id, numberCache, 0)
            numberCache[offset] = idSeparator
            stream.write(numberCache, 0, offset + 1)
            JsonHelper.mapper.writeValue(stream, cmd)
            stream.write(lf)
            stream.flush()
            _cmdData = ByteBuffer.wrap(stream.array, 0, stream.size)
        }
    }

    fun setCommand(id: Long, cmd: String) {
        _cmdData = commandToByteBuffer(_cmdData, id, cmd)
    }

    fun setOtherData(id: Long, otherData: BigStreamCache) {
        val cache = _cmdData
        val bytes = if (cache.capacity() <= 16 * 1024) cache.array() else ByteArray(4 * 1024)
        val stream = RecycledByteArrayOutputStream(bytes, null)
        val offset = NumberOutput.outputLong(id, numberCache, 0)
        numberCache[offset] = idSeparator
        stream.write(numberCache, 0, offset + 1)
        stream.flush()
        _cmdData = ByteBuffer.wrap(stream.array, 0, stream.size)
        val content = otherData.tryGetInMemoryByteBuffer() ?: otherData.tryGetTempFile()
        if (content != null) {
            addLogData(content)
            addLogData(twoLF)
        }
    }

    private fun addLogData(data: Any) {
        // The first added item creates the list with the current command buffer at its head.
        val list = _logData ?: (mutableListOf<Any>(_cmdData).apply {
            _logData = this
        })
        list.add(data)
    }

    companion object {
        private val idSeparator = '#'.code.toByte()
        private val lf = System.lineSeparator().toByteArray()
        private val twoLF = ByteArray(lf.size + lf.size).apply {
            lf.copyInto(this, 0)
            lf.copyInto(this, lf.size)
        }

        internal fun commandToByteBuffer(cache: ByteBuffer?, id: Long, cmd: String): ByteBuffer {
            val bytes = if (cache != null && cache.capacity() <= 16 * 1024) cache.array() else ByteArray(4 * 1024)
            val stream = RecycledByteArrayOutputStream(bytes, null)
            val s = "$id#${cmd}${System.lineSeparator()}"
            stream.write(s.toByteArray())
            stream.flush()
            return ByteBuffer.wrap(stream.array, 0, stream.size)
        }
    }
}
