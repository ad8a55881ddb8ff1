/*
 * Supplies the read side of a run-length list whose segment index is an IImmutableListInt of start
 * offsets. readSegment looks up one entry, and buildSegment decodes it into a segment.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt

/**
 * Reads a run-length list whose segment index holds Int offsets, bit 31 marking array segments.
 */
abstract class RunLengthImmutableListInt(private val indexes: IImmutableListInt, mainMetadata: RunLengthMetadata) :
    RunLengthListBase(indexes, mainMetadata), ICloneable<RunLengthImmutableListInt> {

    override fun readSegment(segmentIndex: Int): RunLengthSegment = buildSegment(segmentIndex, indexes[segmentIndex])

    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Int): RunLengthSegment =
        createSegment(segmentIndex, (segmentStartPosition and Int.MAX_VALUE).toLong(), segmentStartPosition < 0)
}
