package kd.bos.olapServer.backup.sequenceLog

import java.util.TreeMap

/**
 * Hands items to the consumer in id order. Early ids wait in a buffer; ids below the next are
 * dropped; once the buffer holds more than window items the missing id is skipped.
 */
class FaultToleranceCustomer<T>(private val window: Int, firstId: Long, private val consumer: (Long, T) -> Unit) {
    private var nextId = firstId
    private val pending = TreeMap<Long, T>()

    @Synchronized
    fun deal(id: Long, t: T) {
        if (id < nextId) return
        pending[id] = t
        drain()
        while (pending.size > window) {
            nextId = pending.firstKey()
            drain()
        }
    }

    @Synchronized
    fun flush() {
        while (pending.isNotEmpty()) {
            nextId = pending.firstKey()
            drain()
        }
    }

    private fun drain() {
        while (pending.isNotEmpty() && pending.firstKey() == nextId) {
            consumer(nextId, pending.remove(nextId) as T)
            nextId++
        }
    }
}
