/*
 * Provides the width-specific element readers and writers used by run-length segments. Each
 * subclass fixes elementByteSize at 1 to 4 and stores the value's low bytes big-endian through
 * IByteBuffer. Reads of widths 1 to 3 are masked, so they return values from 0 up to 255, 65535 or
 * 16777215. Only the 4-byte form keeps a sign.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.dataEntities.DynamicSizeRange
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Reads and writes non-negative ints of elementByteSize bytes (big-endian) for a range of segments.
 */
abstract class DynamicIntAdapter(start: Int, length: Int) : DynamicSizeRange(start, length) {
    abstract fun get(buffer: IByteBuffer, position: Long): Int
    abstract fun set(buffer: IByteBuffer, position: Long, value: Int)
}

class DynamicIntAdapter1(start: Int, length: Int) : DynamicIntAdapter(start, length) {
    override val elementByteSize: Int
        get() = 1

    override fun get(buffer: IByteBuffer, position: Long): Int = buffer.getByte(position).toInt() and 0xFF

    /**
     * Only the low 8 bits are stored, so values must be below 256; 300 would read back as 44.
     */
    override fun set(buffer: IByteBuffer, position: Long, value: Int) = buffer.putByte(position, value.toByte())
}

class DynamicIntAdapter2(start: Int, length: Int) : DynamicIntAdapter(start, length) {
    override val elementByteSize: Int
        get() = 2

    override fun get(buffer: IByteBuffer, position: Long): Int = buffer.getShort(position).toInt() and 0xFFFF

    /**
     * Only the low 16 bits are stored, so values must be below 65536.
     */
    override fun set(buffer: IByteBuffer, position: Long, value: Int) = buffer.putShort(position, value.toShort())
}

class DynamicIntAdapter3(start: Int, length: Int) : DynamicIntAdapter(start, length) {
    override val elementByteSize: Int
        get() = 3

    override fun get(buffer: IByteBuffer, position: Long): Int =
        ((buffer.getShort(position).toInt() and 0xFFFF) shl 8) or (buffer.getByte(position + 2).toInt() and 0xFF)

    override fun set(buffer: IByteBuffer, position: Long, value: Int) {
        // 0x012345 is stored as 01 23 45: the short takes 0x0123 and the final byte 0x45.
        buffer.putShort(position, (value ushr 8).toShort())
        buffer.putByte(position + 2, value.toByte())
    }
}

class DynamicIntAdapter4(start: Int, length: Int) : DynamicIntAdapter(start, length) {
    override val elementByteSize: Int
        get() = 4

    override fun get(buffer: IByteBuffer, position: Long): Int = buffer.getInt(position)

    override fun set(buffer: IByteBuffer, position: Long, value: Int) = buffer.putInt(position, value)
}
