/*
 * Copies a cube's plain files into a temp folder, opens a workspace there with the source's cube
 * id, and writes each row of each sub-workspace whose key and values the hooks keep. On success
 * the cube is dropped from the workspace, its folder is emptied and refilled from the temp folder,
 * and the cube is registered again with repair. A failure while copying deletes the temp folder
 * and leaves the cube as it was. ignoreKey is called once per row and ignoreValue once per value.
 */
package kd.bos.olapServer.metadata

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.storages.UnMarkDimensionKeys
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res

/**
 * Rebuilds a cube's data in a temp folder, leaving out ignored keys and values (a row left with
 * no value is dropped), then swaps the folders. Subclasses choose what to leave out.
 */
abstract class CubeWorkspaceRebuilder(protected val olapWorkspace: OlapWorkspace, protected val source: CubeWorkspace) : Closeable {
    /**
     * Built on the first call to getNewMetadata from the saved builders in the source's metadata
     * storage, then reused.
     */
    private val _newMetadata: Cube by lazy {
        source.metadataStorage.createWriterContext().use { it.cubeBuilder.build() }
    }

    open fun ignoreKey(key: IDimensionKeys): Boolean = false

    open fun ignoreValue(value: Any?): Boolean = false

    protected fun getNewMetadata(): Cube = _newMetadata

    fun rebuild() {
        val cubeName = source.metadata.name
        val cubeDir = File(olapWorkspace.rootPath, cubeName)
        val tempDir = File(FileTools.getTempPath(olapWorkspace.rootPath))
        try {
            // The new cube starts from the source's own files (metadata, transaction id) and no rows.
            cubeDir.listFiles()?.filter { it.isFile }?.forEach { Files.copy(it.toPath(), File(tempDir, it.name).toPath()) }
            // use closes the new workspace before the folders are swapped.
            CubeWorkspace(tempDir.path, source.cubeId).use { target -> copyRows(target) }
        } catch (ex: Exception) {
            FileTools.deleteDir(tempDir)
            throw Res.getRuntimeException(Res.CubeWorkspaceRebuilderException_1, ex, cubeName)
        }
        // The source is closed and unregistered, its folder refilled, then registered again.
        olapWorkspace.updateMetadata(CommandTypes.drop, cubeName)
        // Every file and sub-folder is removed so the moved temp contents replace the folder
        // completely.
        cubeDir.listFiles()?.forEach { if (it.isDirectory) FileTools.deleteDir(it) else it.delete() }
        FileTools.moveDir(tempDir, cubeDir, emptySet(), true)
        FileTools.deleteDir(tempDir)
        olapWorkspace.updateMetadata(CommandTypes.repair, cubeName)
    }

    private fun copyRows(target: CubeWorkspace) {
        val cube = source.metadata
        target.createWriter(null).use { writer ->
            val subs = source.subWorkspaces
            subs.forEachIndexed { partition, sub ->
                val rows = sub.inputRowList
                for (i in 0 until rows.count) {
                    val entry = rows.get(i)
                    val key = entry.key
                    // For a partition sub-workspace the key is wrapped with its partition item
                    // before ignoreKey sees it; the unwrapped key is what gets written.
                    val fullKey = if (sub is PartitionCubeWorkspace) UnMarkDimensionKeys(cube, sub.partitionItem, key) else key
                    if (ignoreKey(fullKey)) continue
                    val values = entry.value
                    // With ignoreValue true only for x, the values [5, x, 7] become [5, undefined,
                    // 7]; a row whose values are all ignored is skipped below.
                    val kept = Array(values.count) { values[it].let { v -> if (ignoreValue(v)) undefined else v } }
                    if (kept.all { it === undefined }) continue
                    val newValues = object : IMeasureValues {
                        override val count: Int get() = kept.size
                        override fun get(measureIndex: Int): Any? = kept[measureIndex]
                    }
                    // A partition row is written back under the same partition index it came from.
                    if (sub is PartitionCubeWorkspace) writer.add(partition, key, newValues) else writer.add(key, newValues)
                }
            }
            // force runs once, after all rows are added.
            writer.force()
        }
    }

    override fun close() {}
}

/**
 * Empties the cube and keeps its metadata.
 */
class DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    override fun ignoreKey(key: IDimensionKeys): Boolean = true
}
