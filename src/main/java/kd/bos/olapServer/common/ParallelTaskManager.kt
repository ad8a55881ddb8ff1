/*
 * Defers actions queued on one thread and runs them in parallel at a join point. begin binds a new
 * manager with a fresh id to the calling thread; put either runs an action at once when no manager
 * is bound or queues it on the bound one. join, or close, submits the queue to a shared cached
 * pool, waits for each task and then unbinds the manager. So begin must come before put, and each
 * begin needs one join before the same thread can begin again.
 */
package kd.bos.olapServer.common

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ParallelTaskManager(private val tranId: Long) : Closeable {
    private val _tasks = getTasks()

    companion object {
        private val threadCurrentManager = ThreadLocal<ParallelTaskManager>()
        private val lastTranId = AtomicLong()
        private val pool: ExecutorService = Executors.newCachedThreadPool()
        private val tasksCache = AtomicReference<MutableList<() -> Unit>>()
        fun begin(): ParallelTaskManager {
            if (threadCurrentManager.get() != null) {
                throw NotSupportedException()
            }
            return ParallelTaskManager(lastTranId.incrementAndGet()).apply { threadCurrentManager.set(this) }
        }

        fun put(currentTranId: Long, action: () -> Unit): Long {
            val current = threadCurrentManager.get()
            if (current == null) {
                action.invoke()
                return 0L
            } else {
                val tranId = current.tranId
                // The action is queued only when the caller's id differs from this manager's; when
                // they are equal it is neither queued nor run.
                if (currentTranId != tranId) {
                    current.putTask(action)
                }
                return tranId
            }
        }

        private fun getTasks(): MutableList<() -> Unit> = tasksCache.getAndSet(null) ?: arrayListOf()
        private fun releaseTasks(tasks: MutableList<() -> Unit>) {
            tasks.clear()
            // One spare list is recycled: compareAndSet keeps only the first list handed back
            // while the slot is empty.
            tasksCache.compareAndSet(null, tasks)
        }
    }

    private fun putTask(action: () -> Unit) {
        _tasks.add(action)
    }

    override fun close() {
        join()
    }

    fun join() {
        try {
            val futures = Array(_tasks.size) { pool.submit(_tasks[it]) }
            // each task may run for up to 30 days
            futures.forEach {
                it.get(30 * 24 * 60 * 60, TimeUnit.SECONDS)
            }
        } finally {
            // The finally block runs even when a task fails or times out, so the thread is always
            // unbound and a later begin on it does not throw.
            releaseTasks(_tasks)
            threadCurrentManager.set(null)
        }
    }
}
