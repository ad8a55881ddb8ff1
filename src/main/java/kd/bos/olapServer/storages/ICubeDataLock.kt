package kd.bos.olapServer.storages

import java.io.Closeable

/**
 * Reading readLock blocks until the lock is held; closing the result releases it.
 */
interface ICubeDataLock {
    val readLock: Closeable
}
