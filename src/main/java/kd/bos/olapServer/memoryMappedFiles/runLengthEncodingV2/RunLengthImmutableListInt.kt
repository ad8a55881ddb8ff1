package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import java.io.Closeable
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthListBase
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSegment

/**
 * Reads a run-length list whose segment index holds Long offsets, bit 63 marking array segments.
 */
open class RunLengthImmutableListInt(private val indexes: IMutableCanSetListLong, mainMetadata: RunLengthMetadata) :
    RunLengthListBase(mainMetadata), ICloneable<RunLengthImmutableListInt> {

    override fun readSegment(segmentIndex: Int): RunLengthSegment = buildSegment(segmentIndex, indexes[segmentIndex.toLong()])

    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Long): RunLengthSegment =
        createSegment(segmentIndex, segmentStartPosition and Long.MAX_VALUE, segmentStartPosition < 0)

    override fun clone(): RunLengthImmutableListInt {
        val copy = (indexes as? ICloneable<*>)?.clone() as? IMutableCanSetListLong ?: indexes
        return RunLengthImmutableListInt(copy, mainMetadata).also { it._count = _count }
    }

    override fun close() {
        super.close()
        (indexes as? Closeable)?.close()
    }
}
