/*
 * Collects data observers registered while an input row writer is created and merges them into one
 * observer, or yields null when none were registered.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.storages.ICubeDataObserver
import kd.bos.olapServer.storages.ICubeDataObserverContext
import kd.bos.olapServer.storages.plus

/**
 * 输入行写入器创建事件的参数，可注册用于监控数据写入的观察者。
 */
class InputRowWriterCreatingEventArgs(val dataObserverContext: ICubeDataObserverContext) {
    private val _dataObservers = ArrayList<ICubeDataObserver>(4)


    fun registerObserver(dataObserver: ICubeDataObserver) {
        _dataObservers.add(dataObserver)
    }

    internal fun createCubeDataObserver(): ICubeDataObserver? {
        // The fold starts from null and combines observers in registration order, so the first
        // step is null plus the first observer.
        return if (_dataObservers.isNotEmpty()) _dataObservers.fold<ICubeDataObserver, ICubeDataObserver?>(null) { a, b ->
            a + b
        }
        else null
    }
}
