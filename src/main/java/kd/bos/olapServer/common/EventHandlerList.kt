package kd.bos.olapServer.common

import java.util.concurrent.CopyOnWriteArrayList

open class EventArgs {
    companion object {
        val Default = EventArgs()
    }
}

/**
 * Handlers run in the order they were added; one that throws stops the rest.
 */
class EventHandlerList<TSender, TArgs> {
    private val handlers = CopyOnWriteArrayList<(TSender, TArgs) -> Unit>()

    fun add(handler: (TSender, TArgs) -> Unit) {
        handlers.add(handler)
    }

    fun remove(handler: (TSender, TArgs) -> Unit) {
        handlers.remove(handler)
    }

    operator fun invoke(sender: TSender, e: TArgs) {
        for (handler in handlers) handler(sender, e)
    }
}
