/*
 * Stores computed rows as a byte log across pooled fixed-size buffers, with each row's start in
 * _positions and the target keys held in _keys. add encodes a row header and its factors into
 * _out, and append copies those bytes to the end of the log. updateTargetValue appends the new
 * value and patches the first 8 bytes of the row. Cursor decodes fields at fixed offsets: result
 * position at 0, main-cube row at 8, unit at 16, factor count at 20 and factors from 24. copy
 * splits every read and write across buffer boundaries.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.nio.ByteBuffer
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding

/**
 * Append-only factor rows in buffers rented from pool. A row holds the result's position (-1: null),
 * the main-cube row index, the computing unit, the factor count and the factors; a computed value
 * is appended and its position written back in place. close() gives the buffers back.
 */
class MutableLinkedListFactorRow(private val pool: ByteBufferResourcePool) : Closeable {
    private val _buffers = ArrayList<ByteBufferResourcePool.Buffer>()
    private var _length = 0L
    private val _keys = ArrayList<IDimensionKeys>()
    private var _positions = LongArray(64)
    private var _factorCount = 0L
    private val _encoding = Encoding()
    private val _context = EncodeContext()
    private val _bytes = ByteArrayOutputStream()
    private val _out = DataOutputStream(_bytes)
    private var _scratch = ByteArray(64)
    // The position after the value that readValue read last.
    private var _next = 0L

    /** factors are the unit's slots; undefined ones were not found. */
    fun add(targetKey: IDimensionKeys, calcUnitId: Int, factors: Array<Any?>, mainCubeRowIndex: Long) {
        // Doubles the position array when it is full; e.g. adding row 65 grows it from 64 to 128
        // slots.
        if (_keys.size == _positions.size) _positions = _positions.copyOf(_keys.size * 2)
        _bytes.reset()
        _out.writeLong(-1L)
        _out.writeLong(mainCubeRowIndex)
        _out.writeInt(calcUnitId)
        _out.writeInt(factors.size)
        factors.forEach { writeValue(it) }
        _positions[_keys.size] = append()
        _keys.add(targetKey)
        // Counts only factors that were found; undefined slots take space in the row but are not
        // counted.
        _factorCount += factors.count { it !== undefined }
    }

    fun iterator(): Cursor = Cursor()

    fun updateTargetValue(index: Int, value: Any?) {
        _bytes.reset()
        writeValue(value)
        // A null value is not appended; the -1 written in the header makes targetValue return null
        // without reading further.
        val position = if (value == null) -1L else append()
        ByteBuffer.wrap(_scratch).putLong(0, position)
        // Overwrites only the 8-byte result position at the start of the row; values written
        // earlier stay in the log but are no longer referenced.
        copy(_positions[index], _scratch, 8, true)
    }

    fun getFactorCount(): Long = _factorCount

    override fun close() {
        _keys.clear()
        _buffers.forEach { pool.giveBack(it) }
        _buffers.clear()
    }

    private fun writeValue(value: Any?) {
        val code = if (value == null) NULL else if (value === undefined) UNDEFINED else _encoding.encode(value, _context)
        // An encode result of -1 means there is no inline code, so the bytes follow their negated
        // length; e.g. 5 bytes are written as -5, then the bytes.
        if (code != -1) return _out.writeInt(code)
        _out.writeInt(-_context.len)
        _out.write(_context.current, 0, _context.len)
    }

    private fun readValue(position: Long): Any? {
        val code = read(position, 4).int
        // A negative code other than the two markers is a negated length, so the value's bytes
        // follow it and _next skips them; e.g. -5 sets _next to position + 9.
        val size = if (code < 0 && code != NULL && code != UNDEFINED) -code else 0
        _next = position + 4 + size
        return when {
            code == NULL -> null
            code == UNDEFINED -> undefined
            size > 0 -> _encoding.decode(read(position + 4, size).array(), size)
            else -> _encoding.decode(code)
        }
    }

    /** Appends the bytes written to _out; returns their position. */
    private fun append(): Long {
        val position = _length
        _length += _bytes.size()
        // Rents buffers until their total size covers _length, so copy finds a buffer for every
        // byte it writes.
        while (_buffers.size.toLong() * ByteBufferResourcePool.BufferSize < _length) _buffers.add(pool.rent())
        copy(position, _bytes.toByteArray(), _bytes.size(), true)
        return position
    }

    private fun read(position: Long, length: Int): ByteBuffer {
        if (_scratch.size < length) _scratch = ByteArray(maxOf(length, _scratch.size * 2))
        copy(position, _scratch, length, false)
        return ByteBuffer.wrap(_scratch, 0, length)
    }

    private fun copy(position: Long, bytes: ByteArray, length: Int, isWrite: Boolean) {
        val size = ByteBufferResourcePool.BufferSize
        var done = 0
        while (done < length) {
            val p = position + done
            val buffer = _buffers[(p / size).toInt()].buffer
            val offset = (p % size).toInt()
            // Copies up to the end of the current buffer, then continues at offset 0 of the next
            // buffer.
            val n = minOf(length - done, size - offset)
            if (isWrite) buffer.put(offset, bytes, done, n) else buffer.get(offset, bytes, done, n)
            done += n
        }
    }

    /**
     * Reads one row at a time; next() moves to the following row.
     */
    inner class Cursor : IComputingResultIterator {
        private var _index = -1

        private val position: Long
            get() = _positions[_index]

        /**
         * _index starts at -1, so the first next() moves to row 0.
         */
        override fun next(): Boolean = ++_index < _keys.size

        override val mainCubeRowIndex: Long
            get() = read(position + 8, 8).long

        override val targetValue: Any?
            get() = read(position, 8).long.let { if (it < 0) null else readValue(it) }

        override val targetKey: IDimensionKeys
            get() = _keys[_index]

        @JvmName("targetKeyOf")
        fun getTargetKey(): IDimensionKeys = targetKey

        fun getCalcUnitId(): Int = read(position + 16, 4).int

        fun getFactorArray(): Array<Any?> {
            _next = position + 24
            // Each readValue call moves _next past the value it read, so the factors are decoded
            // in order from position + 24.
            return Array(read(position + 20, 4).int) { readValue(_next) }
        }

        fun getIndex(): Int = _index
    }

    private companion object {
        const val NULL = Int.MIN_VALUE
        const val UNDEFINED = Int.MIN_VALUE + 1
    }
}
