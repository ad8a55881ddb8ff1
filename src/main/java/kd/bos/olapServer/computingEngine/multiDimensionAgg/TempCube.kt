package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.olap.fel.common.OperateUtils

/**
 * A worker's aggregation results for one measure; keys and values are copied (callers reuse
 * them).
 */
class TempCube {
    internal val values = HashMap<IDimensionKeys, ComputingResult>()

    fun addOrUpdate(key: SimpleRowKey, value: ComputingResult, strategy: IAddOrUpdateStrategy<ComputingResult>) {
        val current = values[key]
        if (current == null) {
            if (strategy.canAdd()) values[key.copy()] = value.copy()
        } else if (strategy.supportModifiedValue) {
            values[key] = strategy.modifiedValue(current, value)
        }
    }
}

/**
 * Sums: the new value is added to the stored one, which keeps a known main-cube row index.
 */
class AggAddOrUpdateStrategy : IAddOrUpdateStrategy<ComputingResult> {
    override fun canAdd(): Boolean = true

    override val supportModifiedValue: Boolean
        get() = true

    override fun modifiedValue(current: ComputingResult, newValue: ComputingResult): ComputingResult {
        current.setMeasureValue(OperateUtils.add(current.getMeasureValue(), newValue.getMeasureValue()))
        if (current.targetKeyIndexAtMainCube < 0) current.targetKeyIndexAtMainCube = newValue.targetKeyIndexAtMainCube
        return current
    }
}

/**
 * Merges the workers' temp cubes (concurrent calls), summing equal keys.
 */
class MergeTask(private val strategy: AggAddOrUpdateStrategy) {
    private val _values = HashMap<IDimensionKeys, ComputingResult>()

    fun merge(tempCube: TempCube) {
        synchronized(_values) {
            for ((key, value) in tempCube.values) {
                val current = _values[key]
                _values[key] = if (current == null) value else strategy.modifiedValue(current, value)
            }
        }
    }

    val result: Iterable<Map.Entry<IDimensionKeys, ComputingResult>>
        get() = _values.entries
}
