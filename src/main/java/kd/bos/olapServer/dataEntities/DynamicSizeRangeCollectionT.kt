package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.tools.Res

/**
 * Ordered ranges; the last one is open-ended (length Int.MAX_VALUE). Widths change only at the end.
 */
abstract class DynamicSizeRangeCollectionT<T : DynamicSizeRange> {
    private val _items = ArrayList<T>()

    val count: Int
        get() = _items.size

    operator fun get(index: Int): T = _items[index]

    /**
     * From start on, elements take elementByteSize bytes: the last range is replaced when it starts
     * at start, else cut there. position is the byte offset the range would have if all were contiguous.
     */
    fun addOrUpdate(start: Int, elementByteSize: Int) {
        if (_items.isEmpty()) {
            add(start, elementByteSize, 0L)
            return
        }
        val lastIndex = _items.size - 1
        val last = _items[lastIndex]
        if (start < last.start) {
            throw Res.getRuntimeException(Res.DynamicSizeRangeCollectionTException_1, start, last.start)
        }
        // The ranges before the last one are closed and contiguous.
        val lastPosition = (0 until lastIndex).sumOf { _items[it].length.toLong() * _items[it].elementByteSize }
        _items.removeAt(lastIndex)
        if (start == last.start) {
            add(start, elementByteSize, lastPosition)
        } else {
            val length = start - last.start
            _items.add(createRange(last.start, length, last.elementByteSize, lastPosition))
            add(start, elementByteSize, lastPosition + length.toLong() * last.elementByteSize)
        }
    }

    private fun add(start: Int, elementByteSize: Int, position: Long) {
        _items.add(createRange(start, Int.MAX_VALUE - start, elementByteSize, position))
    }

    protected abstract fun createRange(start: Int, length: Int, elementByteSize: Int, position: Long): T
}
