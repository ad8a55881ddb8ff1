/*
 * Runs alter, drop and repair commands against an existing cube, and any other action throws.
 * Alter saves properties to the cube's own store, copies the resulting set into the workspace
 * metadata under the write lock, then reloads. Drop removes the cube from the workspace metadata
 * under the write lock and deletes its directory afterwards. Repair rebuilds the cube's data
 * through one of two rebuilders, chosen by the ClearAll property.
 */
package kd.bos.olapServer.metadata

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class CubeMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo,
                          private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace,
                          private val commandContext: CommandContext) {
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        StringValidator.validate(metadataCmdInfo.name)
        // The cube name comes from the loaded cube workspace; the command's own name is only
        // validated.
        val cubeName = cubeWorkspace.metadata.name
        when (metadataCmdInfo.action) {
            CommandTypes.alter -> alterCube(cubeName)
            CommandTypes.drop -> dropCube(cubeName)
            CommandTypes.repair -> repairCube(cubeName)
            else ->
                throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        return null
    }

    private fun alterCube(cubeName: String) {
        val properties = HashMap<String, String>()
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val propertyBuilders = writerContext.cubeBuilder.properties
            for (e in metadataCmdInfo.properties.entries)
                propertyBuilders.set(e.key, e.value)
            writerContext.save()

            for (p in propertyBuilders)
                properties[p.name] = p.value
        }
        // Only the shared metadata file update runs under the write lock; updateMetadata and
        // reloadOlapMetadata run after the lock is released.
        olapWorkspace.lockManager.enterWrite {
            val builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.updateProperties(cubeName, properties)
            builder.save()
        }
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        olapWorkspace.reloadOlapMetadata()
    }

    private fun dropCube(cubeName: String) {
        val realCubeName = cubeWorkspace.metadata.name
        require(cubeName.equals(realCubeName, ignoreCase = true))
        // A cube that still has rows is refused only when the command asks for it; otherwise its
        // data is deleted along with the directory.
        if (metadataCmdInfo.preventDropCubeWhenRowExists)
            if (cubeWorkspace.rowCount > 0)
                throw Res.getRuntimeException(Res.CubeMetadataCommandException_1, realCubeName)
        olapWorkspace.lockManager.enterWrite {
            val builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.remove(realCubeName)
            builder.save()
            olapWorkspace.updateMetadata(metadataCmdInfo.action, realCubeName)
        }
        val cubePath = Paths.get(olapWorkspace.rootPath, realCubeName)
        // The directory is deleted only after the cube is gone from the metadata and the lock is
        // released.
        FileTools.deleteDir(File(cubePath.toString()))
    }

    private fun repairCube(cubeName: String) {
        // An empty cube has nothing to repair, so this returns before the name check.
        if (cubeWorkspace.rowCount == 0L)
            return
        val realCubeName = cubeWorkspace.metadata.name
        require(cubeName.equals(realCubeName, ignoreCase = true))
        val properties = metadataCmdInfo.properties
        val clearAll = properties["ClearAll"]
        // Only the exact string "true" deletes all data; any other value, or a missing key, uses
        // the dynamic rebuilder, which receives all the command properties.
        if (clearAll == "true") {
            DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace).use { rebuilder -> rebuilder.rebuild() }
        } else {
            DeleteDynamicDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo.properties).use { rebuilder -> rebuilder.rebuild() }
        }
    }
}
