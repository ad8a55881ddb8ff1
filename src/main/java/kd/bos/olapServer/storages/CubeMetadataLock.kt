package kd.bos.olapServer.storages

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Commands run on the read side; a metadata reload takes the write side.
 */
class CubeMetadataLock {
    @PublishedApi
    internal val lock = ReentrantReadWriteLock()

    inline fun <R> enterRead(body: () -> R): R = lock.read(body)

    inline fun <R> enterWrite(body: () -> R): R = lock.write(body)

    /**
     * True while any thread holds either side.
     */
    fun hasHolder(): Boolean = lock.readLockCount > 0 || lock.isWriteLocked
}
