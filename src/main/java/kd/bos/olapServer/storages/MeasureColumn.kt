/*
 * Stores one measure column across two memory-mapped files: a Long entry per row, and an
 * append-only heap for values that Encoding cannot turn into a code. toEntry chooses between NULL,
 * an inline code and a length-prefixed byte form appended to the heap, whose position it returns
 * negated. get reverses that choice by the entry's value and sign. force and close act on both
 * files.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.StackMetadata
import kd.bos.olapServer.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding

/**
 * One measure's values: a Long per row, either an inline Encoding code (>= 0), NULL, or
 * -(position + 1) of a length-prefixed byte form in the heap file. Undefined is stored as null.
 */
internal class MeasureColumn(fileName: String) : IMutableCanSetList<Any?>, IDataContainer {
    private val _entries = MutableCanSetListLong(ListMetadata("$fileName.values", "olap.measure"))
    private val _heap = StackMetadata("$fileName.heap", "olap.measureHeap")
    private val _context = EncodeContext()

    override val count: Int
        get() = _entries.count

    override fun get(index: Int): Any? {
        val entry = _entries[index.toLong()]
        return when {
            entry == NULL -> null
            entry >= 0 -> encoding.decode(entry.toInt())
            else -> readBytes(-entry - 1)
        }
    }

    override fun add(value: Any?): Int = _entries.add(toEntry(value))

    override fun set(index: Int, value: Any?) {
        _entries[index.toLong()] = toEntry(value)
    }

    private fun toEntry(value: Any?): Long {
        if (value == null || value === undefined) return NULL
        val code = encoding.encode(value, _context)
        // A non-negative code is stored inline; any other result means the value's bytes were left
        // in _context and go to the heap.
        if (code >= 0) return code.toLong()
        // The heap only grows; an overwritten byte form stays until the cube is rebuilt.
        val position = _heap.lastPosition
        val len = _context.len
        val need = position + 4 + len
        var buffer = _heap.contentBuffer
        // Grows to the largest of need, double the capacity and 65536 bytes; e.g. capacity 65536
        // and need 65600 resize to 131072.
        if (buffer.capacity < need) buffer = _heap.resize(maxOf(need, buffer.capacity * 2, 65536L))
        buffer.putInt(position, len)
        val bytes = _context.current
        for (i in 0 until len) buffer.putByte(position + 4 + i, bytes[i])
        _heap.lastPosition = need
        // Position 0 becomes -1, so every heap entry is negative and kept apart from NULL; e.g.
        // position 100 is stored as -101, and get reads at -(-101) - 1 = 100.
        return -(position + 1)
    }

    private fun readBytes(position: Long): Any? {
        val buffer = _heap.contentBuffer
        val len = buffer.getInt(position)
        val bytes = ByteArray(len) { buffer.getByte(position + 4 + it) }
        return encoding.decode(bytes, len)
    }

    override fun force() {
        _heap.force()
        _entries.force()
    }

    override fun close() {
        _entries.close()
        _heap.close()
    }

    private companion object {
        const val NULL = Long.MIN_VALUE
        private val encoding = Encoding()
    }
}
