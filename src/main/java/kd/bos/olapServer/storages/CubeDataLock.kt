/*
 * Wraps a read-write lock so that taking either side returns a Closeable that releases it, for use
 * with use blocks or lists of locks.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

class CubeDataLock : ICubeDataLock {
    private val _lock = ReentrantReadWriteLock()

    /**
     * Each read of this property acquires the lock again, so keep the returned Closeable and close
     * it.
     */
    override val readLock: Closeable
        get() = hold(_lock.readLock())

    val writeLock: Closeable
        get() = hold(_lock.writeLock())

    private fun hold(lock: Lock): Closeable {
        lock.lock()
        var released = false
        // A second close does not unlock again.
        return Closeable {
            if (!released) {
                released = true
                lock.unlock()
            }
        }
    }
}
