/*
 * Pools idle AutoCloseable items in one deque per key, each stamped with System.nanoTime when put.
 * take returns the item put most recently, while gc expires items from the oldest end. Items are
 * closed only after the lock is released.
 */
package kd.bos.olapServer.storages.pools

import java.io.Closeable

/**
 * Idle resources by key; gc() closes those idle longer than resourceTimeout seconds.
 */
open class ObjectPool<K, T : AutoCloseable> : Closeable {
    private class Entry<T>(val item: T, val time: Long)

    private val _items = HashMap<K, ArrayDeque<Entry<T>>>()

    open fun take(key: K): T? {
        synchronized(_items) {
            return _items[key]?.removeLastOrNull()?.item
        }
    }

    fun put(key: K, item: T) {
        synchronized(_items) {
            _items.getOrPut(key) { ArrayDeque() }.addLast(Entry(item, System.nanoTime()))
        }
    }

    fun gc() {
        // With resourceTimeout 60, items put more than 60 seconds before this call are expired.
        val limit = System.nanoTime() - resourceTimeout * 1000000000L
        val expired = ArrayList<T>()
        synchronized(_items) {
            for (queue in _items.values) {
                // Each deque is in put order, so the scan stops at the first item still within the
                // limit.
                while (queue.isNotEmpty() && queue.first().time < limit) {
                    expired.add(queue.removeFirst().item)
                }
            }
            // Drops keys whose deques are now empty, so the map does not keep them.
            _items.values.removeIf { it.isEmpty() }
        }
        expired.forEach { it.close() }
    }

    /**
     * Closes every idle resource.
     */
    fun clear() {
        val all = synchronized(_items) {
            val list = _items.values.flatMap { q -> q.map { it.item } }
            _items.clear()
            list
        }
        all.forEach { it.close() }
    }

    override fun close() {
        clear()
    }

    companion object {
        /**
         * Seconds a pooled resource may stay idle.
         */
        var resourceTimeout: Long = 60L
    }
}
