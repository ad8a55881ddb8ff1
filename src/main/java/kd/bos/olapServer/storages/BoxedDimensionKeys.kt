/*
 * Provides a movable view over the stored keys: set index to a row, and count and get then read
 * that row's key from the index map on every call.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Reusable view of the key stored at row index.
 */
class BoxedDimensionKeys(private val indexMap: IMutableIndexMap<IDimensionKeys>) : IDimensionKeys {
    var index: Int = -1

    private val key: IDimensionKeys
        get() = indexMap.getKey(index)

    override val count: Int
        get() = key.count

    override fun get(dimensionIndex: Int): Int {
        return key[dimensionIndex]
    }
}
