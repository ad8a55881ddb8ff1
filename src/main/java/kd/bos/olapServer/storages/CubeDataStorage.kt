/*
 * Gives a workspace folder access to its mapped files. CubeDataStorage owns a ByteBufferProvider,
 * which reads the path and row count from the workspace on each call and opens the bitmap of one
 * member of one dimension.
 */
package kd.bos.olapServer.storages

import java.io.File

import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * The data files of one workspace folder.
 */
class CubeDataStorage(workspace: AbstractCubeWorkspace) {
    val byteBufferProvider = ByteBufferProvider(workspace)
}

/**
 * Opens the mapped files of a workspace folder.
 */
class ByteBufferProvider(private val workspace: AbstractCubeWorkspace) {
    val path: String
        get() = workspace.path

    val rowCount: Int
        get() = workspace.inputRowList.count

    /**
     * <path>/keys/<dimension>/<member position>.bitmap
     */
    fun openBitmap(dimension: Dimension, member: Member): IMinMutableBitmap {
        // Files are named by member position, not member name: position 3 of dimension Region
        // opens keys/Region/3.bitmap under the folder.
        val folder = File(path, "keys" + File.separator + dimension.name)
        return MemberBitmap(File(folder, member.position.toString() + ".bitmap").path)
    }
}
