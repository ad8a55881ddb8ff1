/*
 * Copies an input stream into the cheapest store that can hold all of it: a small per-thread
 * array, then a pooled 8 MB array, and finally a temp file under tempPath. Callers read the data
 * back through the returned stream, or take the buffer or file directly through the tryGet
 * methods. Small arrays are recycled through a thread-local slot and 8 MB arrays through a shared
 * queue. close returns the held buffer to the pool and deletes any temp file.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

import kd.bos.olapServer.collections.LockFreeQueue
import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

/**
 * 用于缓存流
 */
class BigStreamCache(private val tempPath: File) : Closeable {
    /**
     * Set only when the data spilled to disk; close deletes it.
     */
    private var _tempFile: File? = null
    /**
     * Wraps the valid bytes of the array that held all the data, and is null when the data did not
     * fit in memory.
     */
    private var _inMemoryByteBuffer: ByteBuffer? = null

    fun tryGetInMemoryByteBuffer(): ByteBuffer? {
        return _inMemoryByteBuffer
    }

    fun tryGetTempFile(): File? {
        return _tempFile
    }

    /**
     * 先写入小缓存，不够再写入大缓存，仍不够则写入临时文件
     */
    fun copy(inputStream: InputStream): InputStream {
        val smallCache = InMemoryCache(getOrCreateByteBuffer())

        // Non-null only if the input ended before the small array filled. An input exactly as long
        // as the array still counts as full and moves on to the big array.
        _inMemoryByteBuffer = smallCache.write(inputStream)
        if (_inMemoryByteBuffer != null) {
            return smallCache.createStream()
        }

        val bigCache = InMemoryCache(getOrCreateBigByteBuffer())
        // The small array was filled completely, so all of it is carried over before the rest of
        // the input is read.
        bigCache.inMemoryStream.write(smallCache.byteArray)
        release(smallCache.byteBuffer)
        _inMemoryByteBuffer = bigCache.write(inputStream)
        if (_inMemoryByteBuffer != null) {
            return bigCache.createStream()
        }

        // Reached only when the 8 MB array filled too. The buffered bytes go into the file first
        // so the input keeps its order.
        val tempFile = File.createTempFile("KDMDD", "Cache", tempPath)
        _tempFile = tempFile
        FileOutputStream(tempFile).use { tempStream ->
            tempStream.write(bigCache.byteArray)
            release(bigCache.byteBuffer)
            _inMemoryByteBuffer = null
            inputStream.copyTo(tempStream)
        }
        return FileInputStream(tempFile)
    }

    private class InMemoryCache(val byteBuffer: ByteBuffer) {
        val byteArray = byteBuffer.array()
        val inMemoryStream = RecycledByteArrayOutputStream(byteArray, null)

        fun write(inputStream: InputStream): ByteBuffer? {
            // Reads no more than the free space left, so a full array means the input may hold
            // more.
            inMemoryStream.writeFrom(inputStream, byteArray.size - inMemoryStream.size)
            val size = inMemoryStream.size
            return if (size < byteArray.size)
                ByteBuffer.wrap(byteArray, 0, size)
            else null
        }

        /**
         * The stream reads the pooled array itself, and close later hands that array back to the
         * pool.
         */
        fun createStream(): InputStream = ByteArrayInputStream(byteArray, 0, inMemoryStream.size)
    }

    override fun close() {
        _inMemoryByteBuffer?.let { release(it) }
        _tempFile?.delete()
        _inMemoryByteBuffer = null
        _tempFile = null
    }

    companion object {
        private val byteBufferCache = ThreadLocal<ByteArray>()
        private const val MaxReleaseByteBufferSize = 16 * 1024
        private const val InitByteBufferSize = 1 * 1024

        /**
         * Empties the buffer. Arrays under 16 KB go into this thread's slot, replacing a smaller
         * one. An 8 MB array goes to the shared queue, and any other array is not kept.
         */
        fun release(value: ByteBuffer?) {
            val old = byteBufferCache.get()
            if (value != null) {
                value.limit(0)
                if (value.capacity() < MaxReleaseByteBufferSize && (old == null || old.count() < value.capacity())) {
                    byteBufferCache.set(value.array())
                } else if (value.capacity() == BigByteBufferSize) {
                    bigByteBufferCache.push(value.array())
                }
            }
        }

        fun getOrCreateByteBuffer(): ByteBuffer {
            val cached = byteBufferCache.get()
            if (cached != null) {
                // Emptying the slot keeps one array from being handed out twice on the same
                // thread.
                byteBufferCache.set(null)
                return ByteBuffer.wrap(cached)
            }
            return ByteBuffer.wrap(ByteArray(InitByteBufferSize))
        }

        private val bigByteBufferCache = LockFreeQueue<ByteArray>(4, true)
        private const val BigByteBufferSize = 8 * 1024 * 1024

        fun getOrCreateBigByteBuffer(): ByteBuffer {
            val bs = bigByteBufferCache.tryPop() ?: ByteArray(BigByteBufferSize)
            return ByteBuffer.wrap(bs)
        }
    }
}
