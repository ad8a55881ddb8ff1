/*
 * Validates a cube-create command, then builds the cube while holding a lock on its name. If
 * building fails and index.json does not list the cube afterwards, its half-made folder is deleted
 * and the exception is rethrown.
 */
package kd.bos.olapServer.metadata

import java.io.File
import java.nio.file.Paths
import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * Creates a cube. A replica gets the master's id in properties["id"] and must assign the same.
 */
internal class CubeCreateMetadataCommand(internal val metadataCmdInfo: MetadataCommandInfo,
                                         internal val olapWorkspace: OlapWorkspace,
                                         internal val commandContext: CommandContext) {
    fun execute(): CellSet? {
        // Only a Cube create reaches this point; any other type or action fails the require.
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube && metadataCmdInfo.action == CommandTypes.create)
        val cubeName = metadataCmdInfo.name
        StringValidator.validate(cubeName)
        if (olapWorkspace.metadata.cubes.contains(cubeName))
            throw Res.getRuntimeException(Res.CubeMetadataCommandException_2, cubeName)
        // Removing the id keeps it out of the properties that CreateCubeAction reads through this
        // command; when it is absent, the empty string is passed instead.
        val expectedCubeId = metadataCmdInfo.properties.remove("id") ?: ""
        val rootPath = olapWorkspace.rootPath
        // use releases the cube-name lock even when creation throws.
        olapWorkspace.lockManager.lock(cubeName).use {
            try {
                CreateCubeAction(rootPath, this, expectedCubeId, cubeName).invoke()
            } catch (ex: Exception) {
                // A cube that did not reach index.json leaves no folder behind.
                if (OlapMetadataBuilder.readFrom(rootPath).tryGetCubeEntry(cubeName) == null)
                    // The folder is removed only when the freshly read index.json has no entry for
                    // this name, so a cube that did get listed keeps its folder.
                    FileTools.deleteDir(File(Paths.get(rootPath, cubeName).toString()))
                throw ex
            }
        }
        return null
    }
}
