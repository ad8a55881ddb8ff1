/*
 * Holds the shared state of one computing run and the base class of the steps that run in it. A
 * caller runs a step through executeJob, which first starts the workers of a
 * ComputingWorkerStarter if OlapContext has one and then runs executeJobCore on the calling
 * thread. GroupComputingTask lets every thread that enters it pull subtasks from one atomic
 * counter. close runs closeCore at most once, and the group's closeCore closes each subtask.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkerStarter
import kd.bos.olapServer.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace

/**
 * Shared state of one computing run.
 */
class ComputingContext(cubeWorkspace: CubeWorkspace, mainDimension: Dimension?, mainMeasure: Measure) {
    /**
     * getFactorCount hands out this AtomicLong itself, not its value, so every caller adds to the
     * same counter without a lock.
     */
    private val factorCount = AtomicLong()

    /**
     * Stays null until a caller assigns it after construction.
     */
    var targetKeyComparer: TargetKeyEqualityComparer? = null

    fun getFactorCount(): AtomicLong = factorCount
}

/**
 * One step of the task chain; executeJob runs executeJobCore on the calling thread and on the
 * workers of the ComputingWorkerStarter found on OlapContext.
 */
abstract class ComputingTask : Closeable {
    var nextTask: ComputingTask? = null

    var isClosed: Boolean = false
        private set

    open fun onStarting() {
    }

    abstract fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext)

    fun executeJob(res: ComputingResourceContainer, ctx: ComputingContext) {
        // tryGetContext gives null when no starter is registered, and then only the calling thread
        // runs the job.
        OlapContext.tryGetContext(ComputingWorkerStarter::class.java)?.startWorkers()
        executeJobCore(res, ctx)
    }

    open fun getLockTime(): Long = 0

    protected open fun closeCore() {
    }

    override fun close() {
        // isClosed is set before closeCore runs, so a second close returns at once, even if the
        // first closeCore threw.
        if (isClosed) return
        isClosed = true
        closeCore()
    }

    companion object {
        /**
         * One cached pool serves all tasks: it creates threads on demand, each named with this
         * prefix, and reuses idle ones.
         */
        val executor: ExecutorService = Executors.newCachedThreadPool(DefaultThreadFactory("ComputingThread-"))
    }
}

/**
 * Tasks run side by side: each worker claims the next unclaimed one, so each runs once.
 */
class GroupComputingTask(private val tasks: Array<ComputingTask>) : ComputingTask() {
    private val _next = AtomicInteger()

    override fun onStarting() {
        for (task in tasks) task.onStarting()
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        while (true) {
            // getAndIncrement gives each index to exactly one caller. With 3 tasks and two
            // threads, indices 0, 1 and 2 each go to one thread, and whichever thread then draws 3
            // or more returns.
            val i = _next.getAndIncrement()
            if (i >= tasks.size) return
            tasks[i].executeJobCore(res, ctx)
        }
    }

    /**
     * The group's lock time is the sum over its subtasks.
     */
    override fun getLockTime(): Long = tasks.sumOf { it.getLockTime() }

    override fun closeCore() {
        // Every subtask is closed even when one throws; only the first exception is kept and
        // rethrown after the loop, and later ones are dropped.
        var error: Exception? = null
        for (task in tasks) {
            try {
                task.close()
            } catch (ex: Exception) {
                if (error == null) error = ex
            }
        }
        if (error != null) throw error
    }
}
