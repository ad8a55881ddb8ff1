package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.GroupAndMultiRule
import kd.bos.olapServer.metadata.Member

/**
 * One (black list, Period members) pair of a rule: where the Period member is listed, the
 * black-listed dimensions are shielded.
 */
class ShieldRule(private val periodPosition: Int, private val periods: BooleanArray, val dims: BooleanArray) {
    fun shields(key: IntArray, dim: Int): Boolean = shields(key[periodPosition], dim)

    fun shields(key: IDimensionKeys, dim: Int): Boolean = shields(key[periodPosition], dim)

    private fun shields(period: Int, dim: Int) = dims[dim] && period >= 0 && period < periods.size && periods[period]
}

/**
 * true = the key may be stored: it names no dynamic-calc member, except in a dimension that a
 * stored-shield rule opens for the key's Period member.
 */
class StoredFilter(private val dynamicMembers: Array<BooleanArray?>, private val rules: List<ShieldRule>) {
    fun match(key: IDimensionKeys): Boolean {
        for (i in dynamicMembers.indices) {
            val flags = dynamicMembers[i] ?: continue
            val position = key[i]
            if (position >= 0 && position < flags.size && flags[position] && rules.none { it.shields(key, i) }) return false
        }
        return true
    }
}

/**
 * Which source-to-target combinations a multi-dimension aggregation skips: a source is not
 * aggregated along a dimension that an agg-shield rule shields for its Period member.
 */
class AggShieldRuleMasker(private val rules: List<ShieldRule>) {
    fun isMasked(source: IntArray, target: IntArray): Boolean {
        if (rules.isEmpty()) return false
        return source.indices.any { source[it] != target[it] && isShielded(source, it) }
    }

    fun isShielded(key: IntArray, dim: Int): Boolean = rules.any { it.shields(key, dim) }
}

/**
 * Builds the write filter and the aggregation masker of a cube.
 */
class AggShieldRuleFilterBuilder(private val cube: Cube) {
    private val _fixed = HashMap<Dimension, Member>()

    /** A dimension fixed by a save command: only its fixed member is checked. */
    fun scanForSave(dim: Dimension, member: Member) {
        _fixed[dim] = member
    }

    val storedFilter: StoredFilter
        get() {
            val dims = cube.dimensions
            return StoredFilter(Array(dims.count) { i ->
                val dim = dims[i]
                val members = dim.members
                val fixed = _fixed[dim]
                val flags = BooleanArray(members.count) { p ->
                    (fixed == null || fixed.position == p) && members[p].storageType.isDynamicCalc
                }
                if (flags.any { it }) flags else null
            }, rules { it.storedShieldRules })
        }

    private var _aggRules: List<ShieldRule> = emptyList()

    /** Keeps the agg-shield rules that black-list an axis of the unit. */
    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit, queryFilter: DimensionFilterCollection) {
        val axes = unit.getAxes().map { it.dimension.position }
        _aggRules = rules { it.aggShieldRules }.filter { rule -> axes.any { rule.dims[it] } }
    }

    fun getAggShieldRuleMasker(): AggShieldRuleMasker = AggShieldRuleMasker(_aggRules)

    private fun rules(pairs: (GroupAndMultiRule) -> Array<Pair<BlackList, Array<Member>>>): List<ShieldRule> {
        val dims = cube.dimensions
        return cube.aggShieldRules.filterIsInstance<GroupAndMultiRule>().flatMap { rule ->
            val period = rule.periodDimension
            pairs(rule).map { (blackList, members) ->
                val periods = BooleanArray(period.members.count).apply { members.forEach { this[it.position] = true } }
                ShieldRule(period.position, periods, BooleanArray(dims.count).apply { blackList.dimensions.forEach { this[it.position] = true } })
            }
        }
    }
}
