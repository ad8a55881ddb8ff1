package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/**
 * Temporary storage for computing. Nothing rents from it yet (computing keeps its temporary rows
 * in memory), so gc() and close() have nothing to free.
 */
class ByteBufferResourcePool : Closeable {
    fun gc() {
    }

    override fun close() {
    }
}
