/*
 * Builds a full key vector for a cube from the given base keys, filling each dimension past them
 * with the partition's fixed member position, so lookups read a precomputed array.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem

class UnMarkDimensionKeys(cube: Cube, partitionItem: IPartitionItem, baseKeys: IDimensionKeys) :
    DimensionKeysBase(cube) {
    private val _keys: IntArray

    /**
     * Relies only on the array's own bounds check, so any index outside the cube's dimension count
     * throws.
     */
    override operator fun get(dimensionIndex: Int): Int {
        return _keys[dimensionIndex]
    }

    init {
        // 超出基础键数量的维度用分区的固定成员补齐
        _keys = IntArray(cube.dimensions.count) { dimensionIndex ->
            if (dimensionIndex < baseKeys.count) baseKeys[dimensionIndex]
            else partitionItem.getFixedMember(cube.dimensions[dimensionIndex]).position
        }
    }
}
