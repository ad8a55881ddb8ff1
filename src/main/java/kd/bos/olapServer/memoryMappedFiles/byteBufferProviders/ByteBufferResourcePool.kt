package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteBuffer
import kd.bos.olapServer.storages.pools.ObjectPool

/**
 * Temporary storage for computing: fixed-size direct buffers, rented and given back. Given-back
 * buffers stay idle here; gc() frees those idle past resourceTimeout, close() frees them all.
 */
class ByteBufferResourcePool : ObjectPool<Int, ByteBufferResourcePool.Buffer>() {
    class Buffer(val buffer: ByteBuffer) : AutoCloseable {
        // Frees the native memory at once: the buffer must not be used afterwards.
        override fun close() = Bits.unsafe.invokeCleaner(buffer)
    }

    fun rent(): Buffer = take(BufferSize) ?: Buffer(ByteBuffer.allocateDirect(BufferSize))

    fun giveBack(buffer: Buffer) = put(BufferSize, buffer)

    companion object {
        const val BufferSize = 1 shl 16
    }
}
