/*
 * Turns the entries of a Long segment index into run-length segments. readSegment reads a
 * segment's stored start position, and buildSegment splits that value into an offset and an array
 * flag for createSegment.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthListBase
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSegment

/**
 * Reads a run-length list whose segment index holds Long offsets, bit 63 marking array segments.
 */
abstract class RunLengthImmutableListInt(private val indexes: IMutableCanSetListLong, mainMetadata: RunLengthMetadata) :
    RunLengthListBase(indexes, mainMetadata), ICloneable<RunLengthImmutableListInt> {

    override fun readSegment(segmentIndex: Int): RunLengthSegment = buildSegment(segmentIndex, indexes[segmentIndex.toLong()])

    /**
     * The low 63 bits give the start position, and a negative value (bit 63 set) marks an array
     * segment: Long.MIN_VALUE or 16 gives position 16 and array true.
     */
    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Long): RunLengthSegment =
        createSegment(segmentIndex, segmentStartPosition and Long.MAX_VALUE, segmentStartPosition < 0)
}
