/*
 * Provides the lookup path shared by run-length lists. get splits an index into a segment number
 * (the high bits) and a position within it (the low 16 bits). getSegment returns the one cached
 * segment or asks the subclass's readSegment. createSegment picks the width adapter for that
 * segment from the ranges built in init, which come from the header's start fields.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import java.io.Closeable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Read side shared by both run-length list versions; they differ in how the segment index stores
 * offsets (indexes, closed with the list). Element i is element i and 0xFFFF of segment i shr 16.
 */
abstract class RunLengthListBase(private val indexes: Any, protected val mainMetadata: RunLengthMetadata) : IImmutableListInt, Closeable {
    protected var _count: Int = mainMetadata.count
    protected val _ranges = DynamicIntAdapterCollection()
    protected var _buffer: IByteBuffer = mainMetadata.contentBuffer
    private var _cache: Pair<Int, RunLengthSegment>? = null

    init {
        // Segment 0 onward starts at 1 byte wide. Each start that is not -1 adds a wider range;
        // for example, twoByteStart 3 makes segments 3 onward use 2 bytes.
        _ranges.addOrUpdate(0, 1)
        val starts = intArrayOf(mainMetadata.twoByteStart, mainMetadata.threeByteStart, mainMetadata.fourByteStart)
        for (i in starts.indices) {
            if (starts[i] >= 0) _ranges.addOrUpdate(starts[i], i + 2)
        }
    }

    override val count: Int
        get() = _count

    override fun get(index: Int): Int {
        if (index < 0 || index >= _count) throw IndexOutOfBoundsException("$index")
        // Index 70000 is element 4464 of segment 1.
        return getSegment(index ushr 16)[index and 0xFFFF]
    }

    protected open fun clearCache() {
        _cache = null
    }

    protected open fun getSegment(segmentIndex: Int): RunLengthSegment {
        val cache = _cache
        // Only the most recently read segment is cached, so alternating between two segments
        // rereads each time.
        if (cache != null && cache.first == segmentIndex) return cache.second
        val segment = readSegment(segmentIndex)
        _cache = Pair(segmentIndex, segment)
        return segment
    }

    protected abstract fun readSegment(segmentIndex: Int): RunLengthSegment

    protected fun createSegment(segmentIndex: Int, offset: Long, isArray: Boolean): RunLengthSegment {
        // Walks back from the last range to the last one whose start is not above segmentIndex.
        var r = _ranges.count - 1
        while (_ranges[r].start > segmentIndex) r--
        val count = minOf(65536, _count - (segmentIndex shl 16))
        // The count was capped at 65536, so with _count 70000 segment 1 holds 4464 elements.
        return if (isArray) RunLengthArraySegment(_buffer, offset, _ranges[r], count) else RunLengthRunSegment(_buffer, offset, _ranges[r], count)
    }

    override fun close() {
        mainMetadata.close()
        (indexes as? Closeable)?.close()
    }
}
