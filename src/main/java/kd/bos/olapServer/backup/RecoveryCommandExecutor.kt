package kd.bos.olapServer.backup

import java.io.DataInputStream
import java.io.InputStream
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

/**
 * Restores one cube from a backup stream under a name no cube has; with the command's log path,
 * the logged commands are replayed after it.
 */
class RecoveryCommandExecutor(
        private val olapWorkspace: OlapWorkspace,
        private val command: RecoveryCommandInfo,
        private val cubeName: String,
        private val rootPath: String,
        private val inputStream: InputStream
) {
    fun run() {
        if (olapWorkspace.contains(cubeName)) {
            throw Res.getRuntimeException(Res.CubeMetadataCommandException_2, cubeName)
        }
        val logPath = command.logPath
        if (logPath != null) {
            RecoveryMixTransactionLog(olapWorkspace, cubeName, rootPath, inputStream, logPath).rebuildCube()
        } else {
            CubeRecovery(olapWorkspace, cubeName, rootPath, DataInputStream(inputStream)).recovery()
        }
    }
}
