package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

/**
 * A dynamic-calc target member and its stored source members, nested factors expanded (the
 * operator of a source is the product of the signs on its path).
 */
class MultiDimensionAggUnit(val target: Member, val factors: List<AggFactor>) {
    override fun toString(): String = target.name

    companion object {
        /** The unit of the expression's target, or null when it has no factors. */
        fun create(mainDim: Dimension, e: AggExpression): MultiDimensionAggUnit? {
            if (!mainDim.members.contains(e.target)) {
                throw Res.getRuntimeException(Res.MultiDimensionAggUnitException_1, e.target, mainDim.name)
            }
            return create(mainDim.members[e.target])
        }

        fun create(target: Member): MultiDimensionAggUnit? {
            val result = ArrayList<AggFactor>()
            expand(target, target, true, HashSet(), result)
            return if (result.isEmpty()) null else MultiDimensionAggUnit(target, result)
        }

        private fun expand(root: Member, member: Member, plus: Boolean, path: HashSet<Member>, result: MutableList<AggFactor>) {
            if (!path.add(member)) {
                throw Res.getRuntimeException(Res.MultiDimensionAggUnitException_2, root.name, member.name)
            }
            for (f in member.original.factors ?: emptyList()) {
                val sign = plus == (f.operator == AggOperators.PLUS)
                val child = f.factor
                if (child.storageType.isDynamicCalc) {
                    expand(root, child, sign, path, result)
                } else {
                    result.add(AggFactor(child, if (sign) AggOperators.PLUS else AggOperators.SUBTRACT))
                }
            }
            path.remove(member)
        }
    }
}

/**
 * One aggregation dimension and its target members.
 */
class Axis(val dimension: Dimension) {
    private val _units = ArrayList<MultiDimensionAggUnit>()

    fun add(unit: MultiDimensionAggUnit) {
        if (_units.any { it.target === unit.target }) {
            throw Res.getRuntimeException(Res.AxisException_1, unit.target.name, dimension.name)
        }
        _units.add(unit)
    }

    fun getUnits(): List<MultiDimensionAggUnit> = _units
}
