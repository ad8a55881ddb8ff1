package kd.bos.olapServer.backup

import java.io.Closeable
import java.util.concurrent.Future
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.IMetadataDatabase

/**
 * Shared by the items of one cube recovery: the key-rebuild tasks that must end before the cube is
 * registered.
 */
class RecoveryContext(val cubePath: String) : Closeable {
    /**
     * The restored metadata, read once its file is back.
     */
    val cube: Cube by lazy { IMetadataDatabase.readFrom(cubePath).createWriterContext().use { it.cubeBuilder.build() } }
    private val tasks = ArrayList<Future<*>>()

    fun waitTasks() {
        try {
            tasks.forEach { it.get() }
        } finally {
            tasks.clear()
        }
    }

    override fun close() {
        tasks.forEach { it.cancel(true) }
        tasks.clear()
    }
}
