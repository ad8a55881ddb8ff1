package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

/**
 * The leading cube.dimensions.count positions of baseKeys: the key a partition stores, without
 * the trailing dimensions the partition fixes.
 */
class MarkDimensionKeys(cube: Cube, var baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {
    override fun get(dimensionIndex: Int): Int {
        return baseKeys[dimensionIndex]
    }
}
