/*
 * Appends non-negative ints to a run-length encoded memory-mapped buffer that is split into
 * segments of 65536 elements. A separate index list stores each segment's start offset. Only the
 * last segment is still written, and it is cached in _currentSegment until nextSegment or force
 * writes its offset back. When a value needs a wider byte width, a new range is recorded, the
 * per-width start fields in the metadata are updated, and the current segment is cloned onto that
 * range. force must run to persist the count, the indexes and the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListInt
import kd.bos.olapServer.tools.Res

/// 可以添加元素的游程列表
class RunLengthMutableListInt(
    private val indexes: IMutableCanSetListInt,
    mainMetadata:RunLengthMetadata):
    RunLengthImmutableListInt(indexes, mainMetadata), IMutableListInt, IDataContainer {

    companion object {
        /**
         * The step grows by four times after every four steps until it reaches 16MB, so capacities
         * run 256KB…1MB, then 2MB…5MB, then 9MB…21MB, then 16MB steps. For example, minCapacity
         * 1.5MB returns 2MB. If the sum goes negative, the loop ends at Long.MAX_VALUE.
         */
        fun getNextCapacity(minCapacity: Long): Long {
            // 扩容步长从 256KB 开始, 每扩容 4 次步长乘以 4, 步长达到 16MB 后不再增长
            val mB16 = 1024 * 1024 * 16
            var expansionSize : Long = 1024 * 256
            var newSize = 0L
            var i = 0
            while (newSize < minCapacity) {
                if (i == 4 && expansionSize < mB16) {
                    i = 0
                    expansionSize *= 4
                }
                i++
                newSize += expansionSize

                // Check for overflow
                if (newSize < 0) {
                    newSize = Long.MAX_VALUE
                }
            }
            return newSize
        }

    }
    constructor(indexesMetadata:ListMetadata,mainMetadata: RunLengthMetadata)
            : this(MutableListInt(indexesMetadata),mainMetadata)

    /**
     * This is the exclusive upper bound for the current byte width, for example 256 for one byte.
     * add widens the list when a value reaches it.
     */
    private var _maxValue = 0
    private lateinit var _lastRange:DynamicIntAdapter
    init{
        // An empty list starts with a single one-byte range covering every index. Otherwise the
        // width of the last stored range decides the bound.
        if (_count == 0) {
            _maxValue = 256
            _lastRange = DynamicIntAdapter1(0, Int.MAX_VALUE)
        } else {
            _lastRange = _ranges[_ranges.count - 1]
            _maxValue = when (_lastRange.elementByteSize) {
                1->256
                2->65536
                3->16777216
                4->Int.MAX_VALUE
                else->throw Res.getRuntimeException(Res.CommonException_4,  _lastRange.elementByteSize)
            }
        }
    }
    override fun add(value: Int): Int {
        if (value < 0) {
            require(false)
        }
        // For example, when _count is 65536 the segment index becomes 1. That differs from the
        // cached index 0, so nextSegment flushes segment 0 and opens segment 1.
        val index = _count
        val segmentIndex = index / 65536
        if (segmentIndex != _currentSegmentIndex) {
            nextSegment()
        }
        // Widening must happen before the write so that the segment encodes the value with enough
        // bytes.
        if (value >= _maxValue) {
            resizeIntBytes(value)
        }
        val segment = _currentSegment!!
        // segment.add may return a different segment object, so the cached reference is replaced.
        _currentSegment = segment.add(value)
        _count += 1
        return index
    }

    private fun nextSegment() {
        var segment = _currentSegment
        // The first segment starts at offset 0 after the buffer has been grown to hold one full
        // segment.
        if (_count == 0) {
            resize(0)
            segment = RunLengthArraySegment(_buffer, 0, _lastRange, 0)
            _currentSegment = segment
            _currentSegmentIndex = 0
        } else {
            var segmentIndex = (_count - 1) / 65536
            // After clearCache, the last segment is reloaded through getSegment, which also caches
            // it. Otherwise its offset is flushed before resize can clear the cache.
            if (segment == null) {
                segment = getSegment(segmentIndex)
            } else {
                forceCurrentSegment()
            }
            // A new segment opens only at a 65536-element boundary and starts right after the
            // previous segment's bytes.
            if (_count % 65536 == 0) {
                val segmentStartPosition = segment!!.nextSegmentOffset
                resize(segmentStartPosition)
                segmentIndex += 1
                _currentSegment = RunLengthArraySegment(_buffer, segmentStartPosition, _lastRange, 0)
                _currentSegmentIndex = segmentIndex
            }
        }
    }

    private fun forceCurrentSegment() {
        val segment = _currentSegment
        if(segment!=null) {
            require(segment.offset <= Int.MAX_VALUE)
            // Array segments are marked by applying setTrue to bit 31 of the offset, which is why
            // the offset must fit in an Int.
            val value = if (segment is RunLengthArraySegment) setTrue(segment.offset.toLong(), 31).toInt() else segment.offset.toInt()
            val segmentIndex = _currentSegmentIndex
            val indexesCount = indexes.count
            // A new segment appends its offset. A re-flushed last segment overwrites the final
            // entry, and any other index throws.
            if (segmentIndex == indexesCount) {
                indexes.add(value)
            } else {
                if (segmentIndex != indexesCount - 1) {
                    throw Res.getRuntimeException(
                        Res.RunLengthMutableListIntException_1,
                        segmentIndex,
                        indexesCount,
                        indexesCount - 1
                    )
                }
                indexes[segmentIndex] = value
            }
            segment.force()
        }
    }

    private fun resize(nextSegmentOffset: Long){
        val capacity = _buffer.capacity
        // 至少要再预留一个段的空间 以确定一个段能完全写下 否则会报数组越界错误
        val oneSegmentMaxBytes = 262144L
        val minCapacity = nextSegmentOffset+oneSegmentMaxBytes
        if(capacity<minCapacity){
            val newCapacity = getNextCapacity(minCapacity)
            _buffer = mainMetadata.resize(newCapacity)
            // The old segment views point into the previous buffer, so they are dropped after the
            // remap.
            clearCache()
        }
    }

    override fun clearCache(){
        super.clearCache()
        _currentSegment = null
        _currentSegmentIndex = -1
    }
    /**
     * A value of -1 means that no segment is cached.
     */
    private var _currentSegmentIndex=-1
    private var _currentSegment: RunLengthSegment? = null
    override fun getSegment(segmentIndex: Int): RunLengthSegment {
        val lastSegmentIndex = (_count - 1) / 65536
        // The last segment is still being appended to, so it comes from the local cache, or is
        // rebuilt from its stored offset, rather than from the base class.
        if (segmentIndex == lastSegmentIndex) {
            var segment = _currentSegment
            if (segment == null) {
                val segmentStartPosition = indexes[segmentIndex]
                segment = buildSegment(segmentIndex, segmentStartPosition)
                _currentSegment = segment
                _currentSegmentIndex = segmentIndex
            }
            return segment
        } else {
           return super.getSegment(segmentIndex)
        }
    }

    private fun resizeIntBytes(value: Int) {
        // For example, a value of 300 needs 2 bytes and a value of 70000 needs 3.
        val elementSize = when(value){
            in 0 until 256 -> 1
            in 256 until 65536->2
            in 65536 until 16777216->3
            in 16777216..Int.MAX_VALUE->4
            else->throw Res.getRuntimeException(Res.CommonException_5)
        }
        val lastRange = _lastRange
        if (elementSize == lastRange.elementByteSize) {
            return
        }
        val segmentIndex = _count / 65536
        // The new width is recorded against the segment now being written, and _lastRange becomes
        // the newest range.
        _ranges.addOrUpdate(segmentIndex, elementSize)
        _lastRange = _ranges[_ranges.count - 1]
        mainMetadata.twoByteStart = getStartByByteSize(
            2
        )
        mainMetadata.threeByteStart = getStartByByteSize(
            3
        )
        mainMetadata.fourByteStart = getStartByByteSize(
            4
        )
        // The bound follows the widest width that has a recorded start. getStartByByteSize returns
        // -1 for a width that has no range.
        _maxValue = if (mainMetadata.fourByteStart >= 0) Int.MAX_VALUE else if (mainMetadata.threeByteStart >= 0) 16777216 else if (mainMetadata.twoByteStart >= 0) 65536 else 256
        val segment = _currentSegment!!
        // The current segment is re-created on the new range so that later writes use the wider
        // encoding.
        _currentSegment = segment.clone(_lastRange)
    }

    private fun getStartByByteSize(byteSize: Int): Int {
        val range = (0 until _ranges.count).map { _ranges[it] }.firstOrNull() { it.elementByteSize==byteSize }
        return if(range!=null) range.start else -1
    }

    override fun force() {
        // The segment offset goes into indexes first, so the indexes flushed below include it.
        forceCurrentSegment()
        mainMetadata.count = _count
        (indexes as? IDataContainer)?.also { it.force() }
        mainMetadata.force()
    }

    override fun clone(): RunLengthMutableListInt {
        // Only the index list is cloned, and it must be ICloneable and clone into an
        // IMutableCanSetListInt. mainMetadata is passed to the clone unchanged.
        val clonedIndexes = indexes.let { if (it is ICloneable<*>) it.clone() as? IMutableCanSetListInt else throw NotSupportedException("$indexes not support ICloneable.")  } ?: throw NotSupportedException("$indexes clone() not override.")
        return RunLengthMutableListInt(clonedIndexes,mainMetadata)
    }
}
