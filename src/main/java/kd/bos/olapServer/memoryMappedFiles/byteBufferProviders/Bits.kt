package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import sun.misc.Unsafe

object Bits {
    val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
        it.isAccessible = true
        it.get(null) as Unsafe
    }

    /**
     * Rounds up to a multiple of 4096, e.g. 4097 gives 8192.
     */
    fun roundTo4096(value: Long): Long = (value + 4095L) and 4095L.inv()
}
