package kd.bos.olapServer.backup

import java.io.Closeable
import java.util.concurrent.Future

/**
 * Shared by the items of one cube recovery: the key-rebuild tasks that must end before the cube is
 * registered.
 */
class RecoveryContext(val cubePath: String) : Closeable {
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
