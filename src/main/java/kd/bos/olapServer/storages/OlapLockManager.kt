package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.tools.Res

/**
 * Guards index.json and the cube names being created or recovered.
 */
class OlapLockManager {
    @PublishedApi
    internal val globalLock = ReentrantLock()
    private val _lockedNames = HashSet<String>()
    @Volatile private var _formalNames: Set<String> = emptySet()

    /**
     * Reentrant, so it works while this thread holds lock(name) or is already inside.
     */
    inline fun <R> enterWrite(body: () -> R): R = globalLock.withLock(body)

    /**
     * Records the published cube names.
     */
    fun markIsFormal(cubes: Iterable<CubeEntry>) {
        _formalNames = cubes.mapTo(HashSet()) { it.name.uppercase() }
    }

    /**
     * Holds the name until the result is closed; a published or held name is refused.
     */
    fun lock(cubeName: String): Closeable {
        val name = cubeName.uppercase()
        synchronized(_lockedNames) {
            if (_formalNames.contains(name) || !_lockedNames.add(name)) {
                throw Res.getRuntimeException(Res.OlapLockManagerException_1, cubeName)
            }
        }
        return Closeable { synchronized(_lockedNames) { _lockedNames.remove(name) } }
    }
}
