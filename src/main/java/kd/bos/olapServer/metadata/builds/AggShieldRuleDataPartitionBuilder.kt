/*
 * Turns a stored list of past period names into period-based shield rules for a cube. The names
 * live as a JSON string array in one field of the backing XObject. build keeps only the names that
 * are stored Period members, finds the roots of the Period calculation tree, and walks
 * dynamic-calc roots through collectPastPeriods to sort members into three sets. Each set is
 * paired with a BlackList over a different group of dimensions, giving one stored rule and two
 * aggregation rules in a GroupAndMultiRule.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.GroupAndMultiRule
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper

class AggShieldRuleDataPartitionBuilder internal constructor(x: XObject) : AggShieldRuleBuilder(x) {
    /**
     * Each read parses the JSON again and each write reserialises it, so a returned array must be
     * assigned back for changes to be kept.
     */
    var pastPeriods: Array<String>
        get() = JsonHelper.mapper.readValue(x.getValue(PAST_PERIODS_FIELD) as String, Array<String>::class.java)
        set(value) {
            x.setValue(PAST_PERIODS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    /**
     * Returns true when node is a past period, or a dynamic-calc member whose factors all resolve
     * to past. Set 0 gets fully past members, set 1 the factors of fully past parents, and set 2
     * the past factors of parents that mix past and non-past factors. Example: if Q1 is
     * Jan+Feb+Mar and the past set is {Jan, Feb}, Jan and Feb go to sets 0 and 2 and the call
     * returns false. With {Jan, Feb, Mar}, Q1 and all three months go to set 0 and the months to
     * set 1.
     */
    private fun collectPastPeriods(node: Member, memberSets: Array<HashSet<Member>>, pastPeriodsSet: Set<String>): Boolean {
        if (pastPeriodsSet.contains(node.name)) {
            memberSets[0].add(node)
            return true
        }
        if (node.storageType.isDynamicCalc) {
            val aggFactors = node.original.factors as List<AggFactor>
            val pastPeriodList = ArrayList<Member>()
            for (aggFactor in aggFactors) {
                val member = aggFactor.factor
                // Recursion settles each nested parent before the parent above it compares counts.
                if (collectPastPeriods(member, memberSets, pastPeriodsSet)) {
                    pastPeriodList.add(member)
                }
            }

            return if (pastPeriodList.size == aggFactors.size) {
                memberSets[0].add(node)
                for (aggFactor in aggFactors) {
                    memberSets[0].add(aggFactor.factor)
                    memberSets[1].add(aggFactor.factor)
                }
                true
            } else if (pastPeriodList.size < aggFactors.size) {
                for (member in pastPeriodList) {
                    memberSets[2].add(member)
                }
                false
            } else {
                throw RuntimeException()
            }
        } else {
            // A stored member that is not in the past set adds nothing.
            return false
        }
    }

    /**
     * Any member used as a factor of some dynamic-calc member is removed, so only the top nodes of
     * the calculation tree remain.
     */
    private fun findRootNodes(members: MemberCollection): List<Member> {
        val memberSet = members.toHashSet()
        for (member in members) {
            if (member.storageType.isDynamicCalc) {
                val aggFactors = member.original.factors as List<AggFactor>
                for (aggFactor in aggFactors) {
                    memberSet.remove(aggFactor.factor)
                }
            }
        }

        return memberSet.toList()
    }

    override fun build(dimensions: DimensionCollection): AggShieldRule {
        val periodDimension = dimensions.get("Period")
        val periodMembers = periodDimension.members
        // Names missing from Period or not stored are dropped, so they never match in
        // collectPastPeriods.
        val pastPeriodsSet: Set<String> = pastPeriods
                .filter { periodMembers.contains(it) && periodMembers.get(it).storageType.isStored }
                .toSet()
        val storedShieldNoneMembers1 = HashSet<Member>()
        val aggShieldNoneMembers1 = HashSet<Member>()
        val aggShieldNoneMembers2 = HashSet<Member>()
        val memberSets = arrayOf(storedShieldNoneMembers1, aggShieldNoneMembers1, aggShieldNoneMembers2)

        for (member in findRootNodes(periodMembers)) {
            if (member.storageType.isDynamicCalc) {
                collectPastPeriods(member, memberSets, pastPeriodsSet)
                // Every dynamic-calc root lands in set 1, whatever its subtree returned.
                memberSets[1].add(member)
            } else {
                // A stored root has no parent to reach it through recursion, so it is checked
                // here.
                if (pastPeriodsSet.contains(member.name)) {
                    memberSets[0].add(member)
                    memberSets[1].add(member)
                }
            }
        }

        // The stored rule covers every dimension except Entity, Process and AuditTrail.
        val storedShieldRules = arrayOf(
            Pair(BlackList(-1, "${name}_other0", ImmutableArray(dimensions.filter { isShieldedDimension(it.name) }.toTypedArray())),
                storedShieldNoneMembers1.toTypedArray<Member>()))

        // other1 also leaves out Year, and other2 leaves out both Year and Period.
        val aggShieldRules = arrayOf(
            Pair(BlackList(-1, "${name}_other1", ImmutableArray(dimensions.filter { it.name != "Year" && isShieldedDimension(it.name) }.toTypedArray())),
                aggShieldNoneMembers1.toTypedArray<Member>()),
            Pair(BlackList(-1, "${name}_other2", ImmutableArray(dimensions.filter { it.name != "Year" && it.name != "Period" && isShieldedDimension(it.name) }.toTypedArray())),
                aggShieldNoneMembers2.toTypedArray<Member>()))

        // The unfiltered pastPeriods list is passed on, not the filtered set.
        return GroupAndMultiRule(x.id, name, pastPeriods, periodDimension, storedShieldRules, aggShieldRules)
    }

    private fun isShieldedDimension(dimensionName: String): Boolean {
        return dimensionName != "Entity" && dimensionName != "Process" && dimensionName != "AuditTrail"
    }

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    internal constructor(source: GroupAndMultiRule) : this(XObject()) {
        // Runs inside XObject.loading with the source's xId, then copies name and pastPeriods from
        // the source.
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            pastPeriods = source.pastPeriods
        }
    }

    companion object {
        /**
         * Registered with the system field container when the companion is first initialised. The
         * getter above casts the field's value to String.
         */
        val PAST_PERIODS_FIELD: XField = XSystemFieldContainer.registerStringField("pastPeriods", 601)
    }
}
