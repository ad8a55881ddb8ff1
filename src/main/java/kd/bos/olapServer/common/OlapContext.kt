package kd.bos.olapServer.common

/**
 * Per-thread stack of context objects (command context, cancel tokens, worker starters).
 */
object OlapContext {
    private val stack = ThreadLocal.withInitial { ArrayList<Any>() }

    fun push(context: Any) {
        stack.get().add(context)
    }

    fun pop(context: Any) {
        val items = stack.get()
        check(items.isNotEmpty() && items[items.lastIndex] === context) { "OlapContext.pop: $context is not on top" }
        items.removeAt(items.lastIndex)
    }

    /**
     * The top-most entry of the given type, or null.
     */
    fun <T> tryGetContext(type: Class<T>): T? {
        val items = stack.get()
        for (i in items.indices.reversed()) {
            val item = items[i]
            if (type.isInstance(item)) return type.cast(item)
        }
        return null
    }
}
