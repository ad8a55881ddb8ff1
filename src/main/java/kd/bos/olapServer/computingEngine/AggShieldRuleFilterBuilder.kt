package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * true = the key may be stored: it names no dynamic-calc member.
 */
class StoredFilter(private val dynamicMembers: Array<BooleanArray?>) {
    fun match(key: IDimensionKeys): Boolean {
        for (i in dynamicMembers.indices) {
            val flags = dynamicMembers[i] ?: continue
            val position = key[i]
            if (position >= 0 && position < flags.size && flags[position]) return false
        }
        return true
    }
}

/**
 * Which source-to-target combinations a multi-dimension aggregation skips.
 * TODO("compute"): the cube's agg-shield rules are not read yet, so nothing is skipped.
 */
class AggShieldRuleMasker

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
            })
        }

    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit, queryFilter: DimensionFilterCollection) {
    }

    fun getAggShieldRuleMasker(): AggShieldRuleMasker = AggShieldRuleMasker()
}
