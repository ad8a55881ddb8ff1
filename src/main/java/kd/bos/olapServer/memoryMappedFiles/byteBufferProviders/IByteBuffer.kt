package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Random access over a mapped region; position 0 is the region start. Big-endian.
 */
interface IByteBuffer {
    val capacity: Long

    fun getByte(position: Long): Byte
    fun putByte(position: Long, value: Byte)
    fun getChar(position: Long): Char
    fun putChar(position: Long, value: Char)
    fun getShort(position: Long): Short
    fun putShort(position: Long, value: Short)
    fun getInt(position: Long): Int
    fun putInt(position: Long, value: Int)
    fun getLong(position: Long): Long
    fun putLong(position: Long, value: Long)

    fun force()
}
