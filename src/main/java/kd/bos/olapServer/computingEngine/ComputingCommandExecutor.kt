package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Runs one computing command; needs no CommandContext, so the log replay can use it too.
 */
class ComputingCommandExecutor(private val command: ComputingCommandInfo,
                               private val olapWorkspace: OlapWorkspace,
                               private val cubeWorkspace: CubeWorkspace) {
    fun run() {
        ComputingTaskBuilder(command, olapWorkspace, cubeWorkspace).use { it.run() }
    }
}
