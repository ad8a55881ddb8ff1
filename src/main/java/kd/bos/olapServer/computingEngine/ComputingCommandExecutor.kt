package kd.bos.olapServer.computingEngine

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.computingTimeOut
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

/**
 * Runs one computing command; needs no CommandContext, so the log replay can use it too. A live
 * command (with a CommandContext) is cancelled once it runs past computingTimeOut seconds.
 */
class ComputingCommandExecutor(private val command: ComputingCommandInfo,
                               private val olapWorkspace: OlapWorkspace,
                               private val cubeWorkspace: CubeWorkspace) {
    fun run() {
        val context = OlapContext.tryGetContext(CommandContext::class.java)
        val timeout = context?.let { c ->
            val seconds = computingTimeOut
            timer.schedule({ c.cancel(TimeoutException("computing ran past $seconds s")) }, seconds, TimeUnit.SECONDS)
        }
        try {
            ComputingTaskBuilder(command, olapWorkspace, cubeWorkspace).use { it.run() }
        } finally {
            timeout?.cancel(false)
        }
        // A cancelled run stops quietly and writes no further rows; the caller learns it here.
        val cause = context?.cancelCause
        if (cause != null) throw Res.getRuntimeException(Res.CancelCommadException_1, cause)
    }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor(DefaultThreadFactory("ComputingTimeout-"))
    }
}
