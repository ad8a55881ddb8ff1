/*
 * Callbacks a writer fires for each added or updated row and when its writes are flushed, plus an
 * operator that merges two optional observers into one.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.CombinedCubeDataObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * Listens to the rows a writer changes.
 */
interface ICubeDataObserver {
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)

    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)

    /**
     * A partition's writes were flushed.
     */
    fun onForcePartition()

    fun onForce()
}

/**
 * Null operands drop out: null + b is b, a + null is a, and only two non-null observers are
 * wrapped in a CombinedCubeDataObserver.
 */
operator fun ICubeDataObserver?.plus(b : ICubeDataObserver?) : ICubeDataObserver? {
    return if(this == null) b
        else if(b == null) this
        else CombinedCubeDataObserver(this, b)
}
