/*
 * An OutputStream that writes into a caller-supplied byte array, swapping in a larger copy only
 * when it overflows. The companion helpers reuse a cached heap buffer of at most 16384 bytes,
 * otherwise allocate 4096, and return a ByteBuffer over exactly the bytes written. That buffer may
 * share the cache's array.
 */
package kd.bos.olapServer.tools

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kd.bos.olapServer.common.readByteArray

/**
 * 用于接收一块外部内存的输出流
 */
class RecycledByteArrayOutputStream(private var buf: ByteArray, private val onFlush: ((ByteArray, Int) -> Unit)?) :
    OutputStream() {
    /**
     * May be longer than size and, after a grow, is no longer the array passed in.
     */
    val array: ByteArray
        get() = buf

    val size: Int
        get() = _size

    private var _size = 0

    private fun ensureCapacity(minCapacity: Int) {
        // Comparing by subtraction lets an overflowed minCapacity still reach grow, where
        // hugeCapacity throws OutOfMemoryError.
        if (minCapacity - buf.size > 0) grow(minCapacity)
    }


    private fun grow(minCapacity: Int) {
        val oldCapacity = buf.size
        // Doubles, but never below the need: a 4096 buffer holding 4000 bytes that receives 5000
        // more needs 9000, and 8192 is too small, so it grows to 9000.
        var newCapacity = oldCapacity shl 1
        if (newCapacity - minCapacity < 0) newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0) newCapacity = hugeCapacity(minCapacity)
        buf = buf.copyOf(newCapacity)
    }

    override fun write(b: Int) {
        ensureCapacity(_size + 1)
        buf[_size] = b.toByte()
        _size++
    }


    override fun write(b: ByteArray, off: Int, len: Int) {
        if (off < 0 || off > b.size || len < 0 || off + len - b.size > 0) throw IndexOutOfBoundsException()
        ensureCapacity(_size + len)
        System.arraycopy(b, off, buf, _size, len)
        _size += len
    }

    fun writeFrom(inputStream: InputStream, len: Int) {
        if (len < 0) throw IndexOutOfBoundsException()
        if (len > 0) {
            ensureCapacity(_size + len)
            // Reads straight into the buffer after ensuring room for len; only a positive returned
            // count advances size.
            val readSize: Int = inputStream.readByteArray(buf, _size, len)
            if (readSize > 0) _size += readSize
        }
    }

    override fun flush() {
        // Hands the current array and size to the callback without resetting anything.
        onFlush?.invoke(buf, _size)
    }

    companion object {
        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8
        private fun hugeCapacity(minCapacity: Int): Int {
            if (minCapacity < 0) // overflow
                throw OutOfMemoryError()
            return if (minCapacity > MAX_ARRAY_SIZE) Int.MAX_VALUE else MAX_ARRAY_SIZE
        }

        internal fun writeJson(cache: ByteBuffer?, value: Any): ByteBuffer {
            val buf =
                if (cache != null && cache.capacity() <= 16384)
                    // array() requires a heap buffer, and the returned ByteBuffer then shares the
                    // cache's storage unless growth replaced it.
                    cache.array()
                else
                    ByteArray(4096)
            val stream = RecycledByteArrayOutputStream(buf, null)
            JsonHelper.mapper.writeValue(stream, value)
            stream.flush()
            return ByteBuffer.wrap(stream.array, 0, stream.size)
        }

        internal fun writeString(cache: ByteBuffer?, value: String): ByteBuffer {
            val buf =
                if (cache != null && cache.capacity() <= 16384)
                    cache.array()
                else
                    ByteArray(4096)
            val stream = RecycledByteArrayOutputStream(buf, null)
            // The writer must be flushed before reading size, or encoded bytes can still sit in
            // its buffer.
            val writer = java.io.OutputStreamWriter(stream, Charsets.UTF_8)
            writer.write(value)
            writer.flush()//刷新编码器以将任何缓冲的输出字节写入底层流
            stream.flush()
            return ByteBuffer.wrap(stream.array, 0, stream.size)
        }

        /**
         * Same buffer choice as writeJson; write receives the stream and the result covers only
         * what it wrote.
         */
        internal fun writeTo(cache: ByteBuffer?, write: (OutputStream) -> Unit): ByteBuffer {
            val buf =
                if (cache != null && cache.capacity() <= 16384)
                    cache.array()
                else
                    ByteArray(4096)
            val stream = RecycledByteArrayOutputStream(buf, null)
            write(stream)
            stream.flush()
            return ByteBuffer.wrap(stream.array, 0, stream.size)
        }

    }
}
