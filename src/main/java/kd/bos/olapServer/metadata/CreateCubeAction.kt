/*
 * Creates a cube when invoked: it takes the next id, writes the cube's own metadata store under
 * rootPath/cubeName, adds a CubeEntry with the saved properties to the workspace-wide metadata,
 * then commits a transaction, first logging the command as a DDL redo record for slaves when this
 * node is replication master.
 */
package kd.bos.olapServer.metadata

import java.nio.file.Paths

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.IMetadataDatabase

internal class CreateCubeAction(private val rootPath: String, private val command: CubeCreateMetadataCommand,
                                private val expectedCubeId: String, private val cubeName: String) : () -> Unit {
    override fun invoke() {
        val cubeId = command.olapWorkspace.assignNextId()
        if (expectedCubeId.isNotEmpty()) {
            // A non-empty expected id must equal the id just assigned, so an expected "7" fails
            // unless assignNextId returned 7; an empty expected id skips the check.
            require(cubeId.toString() == expectedCubeId)
        }
        val dirPath = Paths.get(rootPath, cubeName)
        val properties = HashMap<String, String>()
        IMetadataDatabase.readFrom(dirPath.toString()).use { database ->
            database.createWriterContext().use { writerContext ->
                val cubeBuilder = writerContext.cubeBuilder
                cubeBuilder.name = cubeName
                val propertyBuilders = cubeBuilder.properties
                for (e in command.metadataCmdInfo.properties.entries)
                    propertyBuilders.set(e.key, e.value)
                writerContext.save()
                // Properties are read back from the builders after the save, so the CubeEntry
                // holds the full stored set and not only the command's properties.
                for (p in propertyBuilders)
                    properties[p.name] = p.value
            }
        }
        val builder = OlapMetadataBuilder.readFrom(rootPath)
        builder.cubes.add(CubeEntry(cubeId, cubeName, properties))
        builder.save()
        command.olapWorkspace.updateMetadata(command.metadataCmdInfo.action, cubeName)
        val tran = command.olapWorkspace.getCubeWorkspace(cubeName).transactionManager.beginTransaction()
        if (ReplicationManager.enableMaster) {
            val redo = LocalRedo(ReplicationManager.master)
            // The id is added to the command properties only while the redo record is serialized,
            // then removed again.
            command.metadataCmdInfo.properties["id"] = cubeId.toString()
            redo.addDDLRecord(tran.version.id, 0, command.metadataCmdInfo.toString())
            redo.flushSyncSlaves()
            command.metadataCmdInfo.properties.remove("id")
        }
        tran.commit()
        command.commandContext.updateTransactionVersion(tran.version.id)
    }
}
