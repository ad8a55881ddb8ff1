/*
 * Fans a ComputingTask out to pool threads: reset stores the task, startWorkers submits one job
 * per resource from index 1 on, and waitWorkersAndClose blocks on every future and rethrows the
 * first failure a worker recorded. Each job runs with the caller's cancellable, continue token and
 * this starter pushed onto OlapContext, popped again when the job ends. startWorkers consumes the
 * task, so a second call without reset submits nothing.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.Future

import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask

/**
 * Runs the current task on resources[1..] in pool threads that see the caller's cancel token.
 * The first failure is kept in cex (under this lock) and rethrown by waitWorkersAndClose.
 */
class ComputingWorkerStarter(private val ctx: ComputingContext, private val resources: Array<ComputingResourceContainer>) {
    @Volatile
    var cex: Exception? = null

    private var _task: ComputingTask? = null
    private val _futures = ArrayList<Future<*>>()
    private val _continueToken = OlapContext.tryGetContext(IContinueToken::class.java)
    private val _cancellable = OlapContext.tryGetContext(ICancellable::class.java)

    fun reset(task: ComputingTask) {
        _task = task
        _futures.clear()
    }

    fun startWorkers() {
        val task = _task ?: return
        _task = null
        // Starts at 1, so resources[0] gets no pool job; with a single resource nothing is
        // submitted.
        for (i in 1 until resources.size) {
            val res = resources[i]
            _futures.add(ComputingTask.executor.submit { runWorker(task, res) })
        }
    }

    private fun runWorker(task: ComputingTask, res: ComputingResourceContainer) {
        // The continue token is skipped when it is the same object as the cancellable, so it is
        // not pushed twice; this starter is pushed as well, putting it in the job's OlapContext.
        val pushed = listOfNotNull(_cancellable, _continueToken?.takeIf { it !== _cancellable }, this)
        for (c in pushed) OlapContext.push(c)
        try {
            task.executeJobCore(res, ctx)
        } catch (ex: Exception) {
            synchronized(this) {
                // Cancelling tells the other workers to stop; the lock ensures only the first
                // exception is stored in cex.
                _cancellable?.cancel(ex)
                if (cex == null) cex = ex
            }
        } finally {
            // Popped in reverse push order so the context stack unwinds as it was built.
            for (c in pushed.reversed()) OlapContext.pop(c)
        }
    }

    fun waitWorkersAndClose() {
        for (future in _futures) {
            // Worker exceptions are caught in runWorker, so get only waits for completion; cex is
            // cleared before the throw so the next run starts with no failure.
            future.get()
        }
        _futures.clear()
        _task = null
        val ex = cex
        if (ex != null) {
            cex = null
            throw ex
        }
    }
}
