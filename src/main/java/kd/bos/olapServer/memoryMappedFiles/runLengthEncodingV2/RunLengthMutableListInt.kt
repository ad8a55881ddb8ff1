/*
 * Appends non-negative ints to a run-length encoded list held in a memory-mapped buffer, in
 * segments of 65536 elements, building on the read-only parent list. add sends each value to the
 * cached current segment, calling nextSegment when the count crosses a segment boundary and
 * resizeIntBytes when a value needs a wider element size. When a segment is flushed, its start
 * offset is written to indexes, with bit 63 set for array segments. Growing the buffer calls
 * clearCache, which drops the cached segment, so it is reloaded on demand. force writes the
 * pending segment, the count, the indexes and the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapter
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapter1
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthArraySegment
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSegment
import kd.bos.olapServer.tools.Res

class RunLengthMutableListInt(private val indexes: IMutableCanSetListLong, mainMetadata: RunLengthMetadata) : RunLengthImmutableListInt(indexes, mainMetadata), IMutableListInt, IDataContainer {
    /**
     * The segment being appended to; add replaces it with the segment that currentSegment.add
     * returns, and clearCache sets it to null.
     */
    private var currentSegment: RunLengthSegment? = null
    /**
     * Byte-size adapter for the newest elements; new segments and clones are built with it.
     */
    private var lastRange: DynamicIntAdapter
    /**
     * Exclusive upper bound for the current element width; any value at or above it makes add call
     * resizeIntBytes first.
     */
    private var maxValue: Int = 0
    /**
     * -1 means no segment is cached, so the first add always goes through nextSegment.
     */
    private var currentSegmentIndex: Int
    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata) : this(MutableCanSetListLong(indexesMetadata), mainMetadata)
    init {
        currentSegmentIndex = -1
        // An empty list starts with one 1-byte range that covers indexes 0 to Int.MAX_VALUE.
        if (_count == 0) {
            maxValue = 256
            lastRange = DynamicIntAdapter1(0, Int.MAX_VALUE)
        } else {
            lastRange = _ranges[_ranges.count - 1]
            maxValue = when (lastRange.elementByteSize) {
                1 -> 256
                2 -> 65536
                3 -> 16777216
                4 -> Int.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.CommonException_4, lastRange.elementByteSize)
            }
        }
    }

    override fun add(value: Int): Int {
        require(value >= 0)
        val index = this._count
        // each segment holds 65536 elements
        val segmentIndex = index shr 16
        // For example, at count 65536 segmentIndex is 1 while currentSegmentIndex is 0, so segment
        // 0 is flushed and segment 1 is opened.
        if (segmentIndex != currentSegmentIndex)
            nextSegment()
        // Widening is done before the add, so the value is written with the new element size.
        if (value >= maxValue)
            resizeIntBytes(value)
        this.currentSegment = currentSegment!!.add(value)
        _count++
        return index
    }

    private fun nextSegment() {
        var segment = currentSegment
        if (_count == 0) {
            resize(0L)
            currentSegmentIndex = 0
            currentSegment = RunLengthArraySegment(_buffer, 0, lastRange, 0)
        } else {
            val segmentIndex = (_count - 1) shr 16
            // With nothing cached, getSegment reloads the last segment and caches it, so appends
            // continue inside it.
            if (segment == null) {
                segment = getSegment(segmentIndex)
            } else {
                forceCurrentSegment()
            }
            // A new segment is opened only when the count is a multiple of 65536, which means the
            // last segment is full.
            if ((_count and 0xffff) == 0) {
                val segmentStartPosition = segment.nextSegmentOffset
                resize(segmentStartPosition)
                currentSegmentIndex = segmentIndex + 1
                currentSegment = RunLengthArraySegment(_buffer, segmentStartPosition, lastRange, 0)
            }
        }
    }

    private fun forceCurrentSegment() {
        val segment = currentSegment

        if (segment != null) {
            var value = segment.offset
            // the highest bit marks an array segment
            if (segment is RunLengthArraySegment) {
                value = setTrue(value, 63)
            }
            // indexes holds one offset per segment, so the current segment can only add a new
            // entry or overwrite the last one. Any other position throws.
            if (currentSegmentIndex == indexes.count)
                indexes.add(value)
            else if (currentSegmentIndex == indexes.count - 1) {
                if (indexes[currentSegmentIndex.toLong()] != value)
                    indexes[currentSegmentIndex.toLong()] = value
            } else
                throw Res.getRuntimeException(Res.RunLengthMutableListIntException_1, currentSegmentIndex, indexes.count, indexes.count - 1)

            segment.force()
        }
    }

    private fun resize(nextSegmentOffset: Long) {
        val capacity = _buffer.capacity
        // 65536 elements at up to 4 bytes each need 256 KB, so this much room is kept past the
        // segment start.
        val oneSegmentMaxBytes = 256 * 1024L
        if (capacity < nextSegmentOffset + oneSegmentMaxBytes) {
            _buffer = mainMetadata.resize(getNextCapacity(nextSegmentOffset + oneSegmentMaxBytes))
            // The buffer object has been replaced, so segments that point at the old buffer are
            // discarded.
            clearCache()
        }
    }

    override fun clearCache() {
        super.clearCache()
        currentSegment = null
        currentSegmentIndex = -1
    }

    override fun getSegment(segmentIndex: Int): RunLengthSegment {
        val lastSegmentIndex = (_count - 1) shr 16

        // The last segment is cached so that appends can modify it. Earlier segments come from the
        // parent.
        return if (segmentIndex == lastSegmentIndex) {
            currentSegment ?: run {
                val segmentStartPosition = indexes.get(segmentIndex.toLong())
                currentSegment = buildSegment(segmentIndex, segmentStartPosition)
                currentSegmentIndex = segmentIndex
                currentSegment!!
            }
        } else {
            super.getSegment(segmentIndex)
        }
    }

    private fun resizeIntBytes(value: Int) {
        val elementSize =
            when {
                value < 0 -> throw Res.getRuntimeException(Res.CommonException_5)
                value < 0x100 -> 1
                value < 0x10000 -> 2
                value < 0x1000000 -> 3
                else -> 4
            }
        if (elementSize == lastRange.elementByteSize)
            return
        val segmentIndex = _count shr 16

        // Elements from this segment onward use the wider size.
        _ranges.addOrUpdate(segmentIndex, elementSize)
        lastRange = _ranges[_ranges.count - 1]
        mainMetadata.twoByteStart = getStartByByteSize(2)
        mainMetadata.threeByteStart = getStartByByteSize(3)
        mainMetadata.fourByteStart = getStartByByteSize(4)
        // The bound follows the widest size present. A three-byte range alone gives 16777216.
        maxValue = if (mainMetadata.fourByteStart >= 0) Int.MAX_VALUE else if (mainMetadata.threeByteStart >= 0) 16777216 else if (mainMetadata.twoByteStart >= 0) 65536 else 256
        currentSegment = currentSegment!!.clone(lastRange)
    }

    /**
     * Scans the ranges and returns the start of the first one with the given byte size, or -1 if
     * there is none.
     */
    private fun getStartByByteSize(byteSize: Int): Int {
        val adapters = (0 until _ranges.count).map { _ranges[it] }
        val adapter = adapters.firstOrNull { it.elementByteSize == byteSize }
        return adapter?.start ?: -1
    }

    override fun force() {
        forceCurrentSegment()
        mainMetadata.count = _count
        (indexes as? IDataContainer)?.force()
        mainMetadata.force()
    }

    /**
     * The copy gets its own clone of indexes but shares the same mainMetadata object.
     */
    override fun clone(): RunLengthMutableListInt {
        val cloneable = indexes as? ICloneable<*> ?: throw NotSupportedException("$indexes not support ICloneable.")
        return RunLengthMutableListInt(cloneable.clone() as? IMutableCanSetListLong ?: throw NotSupportedException("$indexes clone() not override."), mainMetadata)
    }

    companion object {
        /**
         * Grows in 256 KB steps, and every four steps the step is multiplied by 4 until it reaches
         * 16 MB. For example, a minCapacity of 1258291 takes four 256 KB steps to 1 MB, then one 1
         * MB step, and returns 2097152.
         */
        fun getNextCapacity(minCapacity: Long): Long {
            var expansionSize =  256 * 1024L//256kb
            val mB16 = 16 * 1024 * 1024L
            var i = 0
            var newSize = 0L
            while (newSize < minCapacity) {
                if (i == 4 && expansionSize < mB16) {
                    i = 0
                    expansionSize *= 4
                }
                i++
                newSize += expansionSize
                // On overflow the size is clamped to Long.MAX_VALUE, which also ends the loop.
                if (newSize < 0L) {
                    newSize = Long.MAX_VALUE
                }
            }
            return newSize
        }
    }
}
