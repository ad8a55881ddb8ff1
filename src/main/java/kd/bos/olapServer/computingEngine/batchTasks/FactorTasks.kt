package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.DimensionFilterItem
import kd.bos.olapServer.computingEngine.ExpressionComputingUnit
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.computingEngine.UnitDependencyCollection
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.olap.fel.common.OperateUtils

/**
 * Helpers of the tasks that build target rows from the scope and the unit patterns.
 */
abstract class TargetRowTask(protected val computingWorkspace: ComputingWorkspace) : ComputingTask() {
    private var _lockTime = 0L
    protected val cube = computingWorkspace.cube

    override fun getLockTime(): Long = _lockTime

    /** The members dimension d may take: the pattern's, else the scope's, else all. */
    protected fun membersOf(pattern: OverrideData, d: Int): Array<Member> {
        val dim = cube.dimensions[d]
        if (pattern[d] > -1) return arrayOf(dim.members[pattern[d]])
        return computingWorkspace.computingLevel.filter[dim]?.members ?: dim.members.toList().toTypedArray()
    }

    /** Reads the main measure of every main-cube row matching the pattern within the scope. */
    protected fun scan(pattern: OverrideData, action: (SimpleRowKey, Any?) -> Unit) {
        val filter = DimensionFilterCollection()
        for (d in 0 until cube.dimensions.count) {
            val dim = cube.dimensions[d]
            if (pattern[d] > -1 || computingWorkspace.computingLevel.filter.contains(dim)) {
                filter.add(DimensionFilterItem(dim, membersOf(pattern, d)))
            }
        }
        val builder = QueryBuilder(cube)
        builder.addFilter(filter)
        val query = builder.query
        query.getDimensions().addAll(cube.dimensions)
        query.getMeasures().add(computingWorkspace.mainMeasure)
        val continueToken = CancellableToken.continueToken
        computingWorkspace.cubeWorkspace.createQuerySession(query, true).use { session ->
            session.createReader().use { reader ->
                val sf = reader.getSelectFields()
                val keyReader = RowKeyReader(cube, Array(sf.count - 1) { sf[it] as IDimensionSelectField })
                val measureField = sf[sf.count - 1] as IMeasureSelectField
                val key = SimpleRowKey(cube)
                while (reader.next() && continueToken.canContinue()) {
                    keyReader.read(key)
                    action(key, measureField.current)
                }
            }
            _lockTime += session.getLockTime()
        }
    }

    /** Calls action for each key of the cartesian product of the members per dimension. */
    protected fun forEachKey(members: Array<Array<Member>>, action: (SimpleRowKey) -> Unit) {
        if (members.any { it.isEmpty() }) return
        val key = SimpleRowKey(cube)
        val array = key.getArray()
        val counters = IntArray(members.size)
        while (true) {
            for (d in members.indices) array[d] = members[d][counters[d]].position
            action(key)
            var d = 0
            while (d < counters.size) {
                if (++counters[d] < members[d].size) break
                counters[d] = 0
                d++
            }
            if (d == counters.size) return
        }
    }

    protected fun addTarget(key: SimpleRowKey, unit: ExpressionComputingUnit, unitId: Int) =
        computingWorkspace.sharedResourceContainer.targetList.getOrAdd(key, unitId, unit.factors.size)
}

/**
 * A unit without factors: one target row per scope combination of its target.
 */
class FullComputingTask(computingWorkspace: ComputingWorkspace,
                        private val unit: IComputingUnit,
                        private val unitIndex: Int) : TargetRowTask(computingWorkspace) {
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val u = unit as ExpressionComputingUnit
        val target = u.getTarget()
        forEachKey(Array(cube.dimensions.count) { membersOf(target, it) }) { addTarget(it, u, unitIndex) }
    }
}

/**
 * Non-empty main-cube cells in scope that match a target pattern become target rows, so that
 * existing targets are computed again even without factors.
 */
class ExistTargetComputingTask(computingWorkspace: ComputingWorkspace,
                               private val units: UnitDependencyCollection) : TargetRowTask(computingWorkspace) {
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        for (id in units.unitIds) {
            val unit = units.container[id] as ExpressionComputingUnit
            scan(unit.getTarget()) { key, value ->
                if (!OperateUtils.isDefaultValue(value)) addTarget(key, unit, id)
            }
        }
    }
}

/**
 * Factor cells fill slot j of the target rows they belong to: the target's fixed members replace
 * the factor's; a dimension the factor fixes and the target does not fans out over the scope.
 */
open class CollectSimpleFactorTask(computingWorkspace: ComputingWorkspace,
                                   private val units: UnitDependencyCollection) : TargetRowTask(computingWorkspace) {
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val dimCount = cube.dimensions.count
        for (id in units.unitIds) {
            val unit = units.container[id] as ExpressionComputingUnit
            val target = unit.getTarget()
            for ((slot, factor) in unit.factors.withIndex()) {
                // Where the target or the factor fixes a dimension, every row takes the same members
                // (the target's one, else the scope's: fan-out); the rest keep the row's member.
                val fixed = Array(dimCount) { d -> if (target[d] > -1 || factor[d] > -1) membersOf(target, d) else null }
                // A dimension the factor leaves free takes the target's member, if fixed.
                scan(OverrideData(IntArray(dimCount) { if (factor[it] > -1) factor[it] else target[it] })) { key, value ->
                    val source = key.getArray()
                    val members = Array(dimCount) { d -> fixed[d] ?: arrayOf(cube.dimensions[d].members[source[d]]) }
                    forEachKey(members) { t -> addTarget(t, unit, id).factors[slot] = value }
                }
            }
        }
    }
}

class CollectComplexFactorTask(computingWorkspace: ComputingWorkspace, units: UnitDependencyCollection) :
    CollectSimpleFactorTask(computingWorkspace, units)
