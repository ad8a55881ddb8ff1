package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import java.io.Closeable
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt

/**
 * Reads a run-length list whose segment index holds Int offsets, bit 31 marking array segments.
 */
open class RunLengthImmutableListInt(private val indexes: IImmutableListInt, mainMetadata: RunLengthMetadata) :
    RunLengthListBase(mainMetadata), ICloneable<RunLengthImmutableListInt> {

    override fun readSegment(segmentIndex: Int): RunLengthSegment = buildSegment(segmentIndex, indexes[segmentIndex])

    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Int): RunLengthSegment =
        createSegment(segmentIndex, (segmentStartPosition and Int.MAX_VALUE).toLong(), segmentStartPosition < 0)

    override fun clone(): RunLengthImmutableListInt {
        val copy = (indexes as? ICloneable<*>)?.clone() as? IImmutableListInt ?: indexes
        return RunLengthImmutableListInt(copy, mainMetadata).also { it._count = _count }
    }

    override fun close() {
        super.close()
        (indexes as? Closeable)?.close()
    }
}
