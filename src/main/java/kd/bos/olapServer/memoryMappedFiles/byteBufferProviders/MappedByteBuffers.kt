/*
 * Presents a file region as one IByteBuffer made of ByteBuffer chunks of up to 1 GiB. The high
 * bits of a position pick the chunk and the low 30 bits give the offset inside it. A typed read or
 * write uses the chunk's own method when the value lies wholly in that chunk. Otherwise it falls
 * back to assembling big-endian bytes one at a time.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * An IByteBuffer over consecutive chunks of at most 1 GiB, so a region may exceed 2 GiB. A value
 * that straddles two chunks is read and written byte by byte.
 */
internal class MappedByteBuffers(private val chunks: Array<ByteBuffer>, override val capacity: Long) : IByteBuffer {

    companion object {
        private const val SHIFT = 30
        private const val CHUNK = 1L shl SHIFT
        private const val MASK = CHUNK - 1

        fun map(channel: FileChannel, mode: FileChannel.MapMode, position: Long, size: Long): MappedByteBuffers {
            // The chunk count rounds up: a size of 1 GiB + 1 gives 2 chunks, the last one byte
            // long, and a size of 0 gives none.
            val n = ((size + MASK) ushr SHIFT).toInt()
            // Every chunk but the last is exactly CHUNK bytes, which is what lets position ushr
            // SHIFT find the right chunk.
            val chunks = Array<ByteBuffer>(n) { i ->
                channel.map(mode, position + i * CHUNK, minOf(CHUNK, size - i * CHUNK))
            }
            return MappedByteBuffers(chunks, size)
        }
    }

    private fun chunk(position: Long) = chunks[(position ushr SHIFT).toInt()]

    private fun offset(position: Long) = (position and MASK).toInt()

    /**
     * For example, offset CHUNK - 2 with size 4 fails the check, because only 2 bytes remain in
     * that chunk.
     */
    private fun fits(position: Long, size: Int) = offset(position) + size <= chunk(position).limit()

    private fun readBytes(position: Long, size: Int): Long {
        var v = 0L
        // Takes the most significant byte first, matching the default big-endian order of mapped
        // buffers, so straddling and non-straddling values agree.
        for (i in 0 until size) v = (v shl 8) or (getByte(position + i).toLong() and 0xFF)
        return v
    }

    private fun writeBytes(position: Long, size: Int, value: Long) {
        // Byte i takes bits from (size - 1 - i) * 8: for size 4 and value 0x01020304 the four
        // positions get 01, 02, 03, 04.
        for (i in 0 until size) putByte(position + i, (value ushr ((size - 1 - i) * 8)).toByte())
    }

    override fun getByte(position: Long): Byte = chunk(position).get(offset(position))

    override fun putByte(position: Long, value: Byte) {
        chunk(position).put(offset(position), value)
    }

    override fun getChar(position: Long): Char = getShort(position).toInt().toChar()

    override fun putChar(position: Long, value: Char) = putShort(position, value.code.toShort())

    override fun getShort(position: Long): Short =
        if (fits(position, 2)) chunk(position).getShort(offset(position)) else readBytes(position, 2).toShort()

    override fun putShort(position: Long, value: Short) {
        if (fits(position, 2)) chunk(position).putShort(offset(position), value) else writeBytes(position, 2, value.toLong())
    }

    override fun getInt(position: Long): Int =
        if (fits(position, 4)) chunk(position).getInt(offset(position)) else readBytes(position, 4).toInt()

    override fun putInt(position: Long, value: Int) {
        if (fits(position, 4)) chunk(position).putInt(offset(position), value) else writeBytes(position, 4, value.toLong())
    }

    override fun getLong(position: Long): Long =
        if (fits(position, 8)) chunk(position).getLong(offset(position)) else readBytes(position, 8)

    override fun putLong(position: Long, value: Long) {
        if (fits(position, 8)) chunk(position).putLong(offset(position), value) else writeBytes(position, 8, value)
    }

    override fun force() {
        // Only MappedByteBuffer chunks are flushed; the safe cast skips any other ByteBuffer.
        for (c in chunks) (c as? MappedByteBuffer)?.force()
    }
}
