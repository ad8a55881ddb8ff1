package kd.bos.olapServer.storages

import kd.bos.olapServer.storages.pools.ObjectPool

/**
 * Opened read views of one data folder. A data change makes every pooled view stale.
 */
class CubeResourcePool(private val versionManager: ChangeVersionManager) : ObjectPool<String, AutoCloseable>() {
    @Volatile private var _version = versionManager.changeVersion

    override fun take(key: String): AutoCloseable? {
        val version = versionManager.changeVersion
        if (version != _version) {
            clear()
            _version = version
        }
        return super.take(key)
    }
}
