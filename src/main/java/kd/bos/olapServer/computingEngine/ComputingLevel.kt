package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.tools.Res

/**
 * The scope of a command and its units, which all read the values from before the run.
 */
class ComputingLevel(cube: Cube, command: ComputingCommandInfo) {
    val filter = DimensionFilterCollection()
    private val _units = ArrayList<IComputingUnit>()
    private val _multiAggUnits = ArrayList<MultiDimensionAggComputingUnit>()

    init {
        for ((dimName, memberNames) in command.scope) {
            val dim = cube.dimensions[dimName]
            filter.add(DimensionFilterItem(dim, memberNames.map { dim.members[it] }.toTypedArray()))
        }
    }

    /** Number of units, the multi-dimension aggregations excluded. */
    val count: Int
        get() = _units.size

    val multiAggUnits: List<MultiDimensionAggComputingUnit>
        get() = _multiAggUnits

    fun add(unit: IComputingUnit) {
        _units.add(unit)
    }

    fun add(unit: MultiDimensionAggComputingUnit) {
        _multiAggUnits.add(unit)
    }

    operator fun get(i: Int): IComputingUnit = _units[i]

    /**
     * Two units may not write the same target, and no unit may read another one's target.
     */
    fun check() {
        val targets = HashMap<OverrideData, IComputingUnit>()
        for (unit in _units) {
            if (unit !is ExpressionComputingUnit) continue
            val other = targets.putIfAbsent(unit.getTarget(), unit)
            if (other != null) {
                throw Res.getRuntimeException(Res.ComputingLevelException_1, unit, other)
            }
        }
        for (unit in _units) {
            if (unit !is ExpressionComputingUnit) continue
            for (factor in unit.factors) {
                val other = targets[factor]
                if (other != null && other !== unit) {
                    throw Res.getRuntimeException(Res.ComputingLevelException_2, unit, other)
                }
            }
        }
    }

    fun createDependencyMapperContainer(): UnitDependencyMapperContainer = UnitDependencyMapperContainer(_units)

    /**
     * Non-null (the most cells the aggregations can write in scope) selects the small-target
     * mode, per-worker temp cubes; null, above SmallTargetLimit, the shared result list.
     */
    fun isMultiAggUnitsSmallTargetMode(cube: Cube): Int? {
        var size = _multiAggUnits.size.toLong()
        for (dim in cube.dimensions) {
            size = (size * (filter[dim]?.members?.size ?: dim.members.count)).coerceAtMost(SmallTargetLimit + 1L)
        }
        return if (size <= SmallTargetLimit) size.toInt() else null
    }

    /**
     * Packs the dimensions not fixed to one member by the scope, or null when that needs more
     * than 63 bits.
     */
    fun getLongConverter(cube: Cube): LongKeyConverter? {
        val dims = cube.dimensions
        val indexes = ArrayList<Int>()
        val radices = ArrayList<Long>()
        var product = 1.0
        for (i in 0 until dims.count) {
            val item = filter[dims[i]]
            if (item != null && item.members.size == 1) continue
            val radix = dims[i].members.count.toLong().coerceAtLeast(1)
            product *= radix
            indexes.add(i)
            radices.add(radix)
        }
        if (product >= Long.MAX_VALUE.toDouble()) return null
        return LongKeyConverter(indexes.toIntArray(), radices.toLongArray())
    }

    private companion object {
        const val SmallTargetLimit = 100_000
    }
}
