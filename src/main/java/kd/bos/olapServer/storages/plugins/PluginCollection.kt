/*
 * Keeps plugins in insertion order under one lock; getOrCreate runs the creator only for a new
 * key, and close empties the map before it closes the plugins outside the lock.
 */
package kd.bos.olapServer.storages.plugins

import java.io.Closeable

/**
 * Plugins by key, each created once; closing the collection closes them all.
 */
class PluginCollection<P : Any, C>(val context: C) : Closeable {
    private val _plugins = LinkedHashMap<String, P>()

    @Suppress("UNCHECKED_CAST")
    fun <T : P> getOrCreate(key: String, creator: (C) -> T): T {
        synchronized(_plugins) {
            return _plugins.getOrPut(key) { creator(context) } as T
        }
    }

    override fun close() {
        val plugins = synchronized(_plugins) {
            val list = _plugins.values.toList()
            _plugins.clear()
            list
        }
        var error: Exception? = null
        // Every plugin is closed even if an earlier one fails; only the last exception is
        // rethrown.
        for (plugin in plugins) {
            try {
                (plugin as? AutoCloseable)?.close()
            } catch (ex: Exception) {
                error = ex
            }
        }
        if (error != null) throw error
    }
}
