/*
 * Runs a backup command: CubeBackup writes the cube workspace to the output stream, and use closes
 * it even if backup throws.
 */
package kd.bos.olapServer.backup

import java.io.OutputStream
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace

class BackupCommandExecutor(
        command: BackupCommandInfo,
        private val cubeWorkspace: CubeWorkspace,
        private val outputStream: OutputStream,
        private val rootPath: String
) {
    fun run() {
        CubeBackup(cubeWorkspace, outputStream, rootPath).use { it.backup() }
    }
}
