/*
 * Describes one multi-axis aggregation as a list of axes, at most one per dimension. The factory
 * walks the expression's dimensions and skips those the scope filters by name. On each remaining
 * dimension it turns every dynamic-calc member that expands to stored factors into a unit, and it
 * keeps an axis only if it got at least one unit. check then rejects any axis without units.
 * getFactors lists, per axis, the stored members that act as sources.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

/**
 * Aggregates dynamic-calc members along several axes at once: a source cell adds to every
 * combination of its own members and the targets they are factors of.
 */
class MultiDimensionAggComputingUnit(private val cube: Cube) {
    private val _axes = ArrayList<Axis>()
    private var _exFilters: DimensionFilterCollection? = null

    fun getAxes(): List<Axis> = _axes

    fun add(axis: Axis) {
        // Dimensions are compared by identity, so adding a second axis on the same dimension
        // throws.
        if (_axes.any { it.dimension === axis.dimension }) {
            throw Res.getRuntimeException(Res.MultiDimensionAggComputingUnitException_1, axis.dimension.name)
        }
        _axes.add(axis)
    }

    fun check() {
        for (axis in _axes) {
            if (axis.getUnits().isEmpty()) {
                throw Res.getRuntimeException(Res.MultiDimensionAggComputingUnitException_2, axis.dimension.name)
            }
        }
    }

    /** Per axis, the stored members read as sources. */
    fun getFactors(): Iterator<Pair<Dimension, List<Member>>> =
        _axes.map { axis -> Pair(axis.dimension, axis.dimension.members.filter { !it.storageType.isDynamicCalc }) }.iterator()

    fun getExFilters(): DimensionFilterCollection? = _exFilters

    /**
     * Gives one "dimension:target,target" group per axis, joined by ";", for example "A:X,Y;B:Z".
     */
    override fun toString(): String =
        _axes.joinToString(";") { a -> a.dimension.name + ":" + a.getUnits().joinToString(",") }

    companion object {
        /** Axes over the expression's dimensions that the scope does not filter. */
        fun getMultiAggComputingUnit(cube: Cube, e: MultiDimensionAggExpression, mainDim: Dimension?, filterDims: HashSet<String>): MultiDimensionAggComputingUnit {
            val result = MultiDimensionAggComputingUnit(cube)
            for (name in e.dimensions) {
                val dim = cube.dimensions[name]
                // Scope filters are matched by dimension name, and a filtered dimension gets no
                // axis at all.
                if (filterDims.contains(dim.name)) continue
                val axis = Axis(dim)
                for (member in dim.members) {
                    if (!member.storageType.isDynamicCalc) continue
                    // create returns null for a member whose expansion yields no stored factors,
                    // and such members are skipped.
                    val unit = MultiDimensionAggUnit.create(member) ?: continue
                    axis.add(unit)
                }
                // Empty axes are dropped, so the result may have no axes when every dimension is
                // filtered or has no usable targets.
                if (axis.getUnits().isNotEmpty()) result.add(axis)
            }
            result.check()
            return result
        }
    }
}
