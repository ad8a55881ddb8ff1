package kd.bos.olapServer.backup

import java.io.DataInputStream
import java.io.InputStream
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper

/**
 * Restores one cube from a backup stream; a cube of that name is dropped first.
 */
class RecoveryCommandExecutor(
        private val olapWorkspace: OlapWorkspace,
        private val command: RecoveryCommandInfo,
        private val cubeName: String,
        private val rootPath: String,
        private val inputStream: InputStream
) {
    fun run() {
        val cube = olapWorkspace.tryGet(cubeName)
        if (cube != null) {
            val drop = mapOf("type" to "metadata", "metadataType" to "Cube", "name" to cubeName, "action" to "drop")
            val info = JsonHelper.mapper.readValue(JsonHelper.mapper.writeValueAsString(drop), MetadataCommandInfo::class.java)
            MetadataCommandExecutor(info, olapWorkspace, cube).run()
        }
        CubeRecovery(olapWorkspace, cubeName, rootPath, DataInputStream(inputStream)).recovery()
    }
}
