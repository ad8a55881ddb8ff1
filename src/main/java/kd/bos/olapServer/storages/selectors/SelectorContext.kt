/*
 * Records the row count shared by all selector paths and runs blocks whose collected resources are
 * closed if the block throws.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.storages.CubeResourcePool
import kd.bos.olapServer.tools.Res

class SelectorContext(private val cubeResourcePool: CubeResourcePool? = null) {
    /**
     * -1 means no count yet; the first checkRowCount call records it.
     */
    private var _rowCount = -1

    /**
     * Each later path must report the first recorded count, e.g. 100 then 99 throws with the path,
     * 99 and 100.
     */
    fun checkRowCount(actualRowCount: Int, path: String) {
        if (_rowCount < 0) {
            _rowCount = actualRowCount
        } else if (actualRowCount != _rowCount) {
            throw Res.getRuntimeException(Res.CubeStorageBasicException_1, path, actualRowCount, _rowCount)
        }
    }

    val rowCount: Int
        get() = _rowCount

    /*
    * 根据指定的资源列表创建一个资源管理对象，供块法使用
   */
    fun <T> create(block: (ManagedResourceList) -> T): T {
        val list = ArrayList<AutoCloseable?>()
        // Resources are closed only on failure; when block returns normally, whatever it added
        // stays open for the caller.
        return try {
            block(ManagedResourceList(list))
        } catch (ex: Exception) {
            for (res in list) {
                res!!.close()
            }
            throw ex
        }
    }

    fun getCubeResourcePool(): CubeResourcePool? {
        return cubeResourcePool
    }
}
