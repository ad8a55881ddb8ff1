package kd.bos.olapServer.backup

import java.io.Closeable
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.IMetadataDatabase

/**
 * Shared by the items of one cube recovery.
 */
class RecoveryContext(val cubePath: String) : Closeable {
    /**
     * The restored metadata, read once its file is back.
     */
    val cube: Cube by lazy { IMetadataDatabase.readFrom(cubePath).createWriterContext().use { it.cubeBuilder.build() } }

    /** Keys are rebuilt inline by KeysRecoveryV4.recovery, so no task is left to wait for. */
    fun waitTasks() {}

    override fun close() {}
}
