package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32

/**
 * An 8192-byte redo page. Header: [0,8) pageLSN, [8,12) len with header, [12,14) version,
 * [14,22) CRC32 of the records.
 */
abstract class RedoPage {
    val buffer: ByteBuffer = ByteBuffer.allocate(LSNUtil.pageSize.toInt())

    val pageLSN: Long get() = buffer.getLong(0)
    val len: Int get() = buffer.getInt(8)
    val version: Int get() = buffer.getShort(12).toInt()

    companion object {
        const val headSize = 22
    }
}

class WritedRedoPage : RedoPage() {
    private val latch = AtomicBoolean(false)

    val size: Int get() = buffer.position()

    fun reset(lsn: Long) {
        buffer.clear()
        java.util.Arrays.fill(buffer.array(), 0.toByte())
        buffer.putLong(0, lsn)
        buffer.position(headSize)
    }

    /**
     * Appends src[0, src.position()) if it fits; src is left as it is.
     */
    fun merge(src: ByteBuffer): Boolean {
        val length = src.position()
        if (length > buffer.remaining()) return false
        buffer.put(src.array(), src.arrayOffset(), length)
        return true
    }

    /**
     * Seals the header and hands over the whole page.
     */
    fun flush(sync: (RedoPage) -> Unit) {
        val length = buffer.position()
        buffer.putInt(8, length)
        buffer.putShort(12, 0)
        val crc = CRC32()
        crc.update(buffer.array(), headSize, length - headSize)
        buffer.putLong(14, crc.value)
        buffer.position(buffer.capacity())
        sync(this)
    }

    fun tryLatch(): Boolean = latch.compareAndSet(false, true)

    fun unlatch() {
        latch.set(false)
    }
}
