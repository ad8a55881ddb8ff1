/*
 * Stores variable-length records back to back in the content buffer of a StackMetadata and
 * addresses each record by its byte offset. _lastPosition marks the end of the written data. add
 * hands the current end to addCore and keeps the offset addCore returns. Iteration starts at 0 and
 * steps forward by the length that getCore reports. Subclasses encode records, optionally with the
 * 7-bit integer helpers, and resize grows the mapping. force copies the end offset into the
 * metadata before flushing it.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.tools.Res

abstract class BaseStack<E> : Iterable<E>, IDataContainer {
    private val metadata: StackMetadata
    private var _lastPosition: Long
    private var _buffer: IByteBuffer
    private var _capacity: Long

    protected val contentBuffer: IByteBuffer
        get() = _buffer

    /**
     * The end offset and the buffer start from what the metadata holds, so a reopened stack
     * continues after its stored data.
     */
    constructor(metadata: StackMetadata) {
        this.metadata = metadata
        _lastPosition = metadata.lastPosition
        _buffer = metadata.contentBuffer
        _capacity = _buffer.capacity
    }

    fun add(value: E): Long
    {
        // Returns the record's starting offset, which is the key later passed to get.
        val res = _lastPosition
        _lastPosition = addCore(_lastPosition, value)
        return res
    }

    protected abstract fun addCore(position: Long, value: E) : Long

    operator fun get(position: Long) : E
    {
        // Only the range is checked here. The position must also be the start of a record for
        // getCore to decode it correctly.
        require(0 <= position && position < _lastPosition)
        return getCore(position).first
    }

    protected abstract fun getCore(position: Long) : Pair<E, Long>

    fun resize(minSize: Long) {

        if (minSize > _capacity)
        {
            // A request below 1024 bytes is raised to 1024; otherwise 32 KB of headroom is added,
            // so a minSize of 5000 asks for 37768.
            val newSize = if (minSize < 1024) 1024L else (minSize + (1 shl 15))
            _buffer = metadata.resize(newSize)
            _capacity = _buffer.capacity
        }
    }

    override fun iterator(): Iterator<E> {
        return IteratorE()
    }

    private inner class IteratorE : Iterator<E> {

        private var _current: Long

        constructor()
        {
            _current = 0
        }

        override fun hasNext(): Boolean {
            return _current < _lastPosition
        }

        override fun next(): E {

            // The second element is used as the record's length in bytes, not its end offset.
            val (result, length) = getCore(_current)
            _current += length
            return result
        }
    }

    protected fun write7BitEncodedInt(position: Long, value: Int) : Long {

        require(value >= 0)

        var v = value
        var curPosition = position
        // Writes the low 7 bits with the high bit set while more bits remain. For example, 300 is
        // written as 0xAC then 0x02, and the method returns position + 2.
        while (v >= 0x80) {

            _buffer.putByte(curPosition++, (v or 0x80).toByte())
            v = v shr 7
        }

        _buffer.putByte(curPosition++, v.toByte())
        return curPosition
    }

    protected fun Read7BitEncodedInt(position: Long) : Pair<Int, Long> {

        // Read out an Int 7 bits at a time.  The high bit
        // of the byte when on means to continue reading more bytes.
        var count = 0
        var shift = 0
        var b: Int
        var curPosition = position
        do {
            // Check for a corrupted stream.  Read a max of 5 bytes.
            if (shift == 5 * 7) {  // 5 bytes max per Integer, shift must max out at 5*7
                throw Res.getRuntimeException(Res.BaseStackException_1, curPosition)
            }

            b = _buffer.getByte(curPosition++).toIntNoNegative()
            count = count or (b and 0x7F shl shift)
            shift += 7
        } while (b and 0x80 != 0)
        // Returns the decoded value and the offset just past its last byte, reversing
        // write7BitEncodedInt.
        return Pair(count, curPosition)
    }

    override fun force()
    {
        // The end offset is stored before flushing so that the persisted metadata covers every
        // added record. close does not store it.
        metadata.lastPosition = _lastPosition
        metadata.force();
    }

    override fun close()
    {
        metadata.close();
    }
}
