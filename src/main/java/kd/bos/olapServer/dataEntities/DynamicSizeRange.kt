package kd.bos.olapServer.dataEntities

/**
 * Elements [start, start + length) stored elementByteSize bytes each.
 */
abstract class DynamicSizeRange(val start: Int, val length: Int) {
    abstract val elementByteSize: Int
}
