/*
 * Sends each cube data event to two observers, so one ICubeDataObserver slot can feed both. Every
 * callback goes to first and then to second with the same arguments; if first throws, second does
 * not see that event.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.storages.ICubeDataObserver

class CombinedCubeDataObserver(private val first: ICubeDataObserver,
                               private val second: ICubeDataObserver)
    : ICubeDataObserver {

    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        first.onAdded(key, value)
        second.onAdded(key, value)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        first.onUpdated(key, value)
        second.onUpdated(key, value)
    }

    override fun onForcePartition() {
        first.onForcePartition()
        second.onForcePartition()
    }

    override fun onForce() {
        first.onForce()
        second.onForce()
    }
}
