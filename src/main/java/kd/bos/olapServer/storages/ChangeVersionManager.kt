package kd.bos.olapServer.storages

import java.util.concurrent.atomic.AtomicLong

/**
 * Counts data changes; pooled read views opened at an older version are stale.
 */
class ChangeVersionManager {
    private val _version = AtomicLong()

    val changeVersion: Long
        get() = _version.get()

    fun updateChangeVersion() {
        _version.incrementAndGet()
    }
}
