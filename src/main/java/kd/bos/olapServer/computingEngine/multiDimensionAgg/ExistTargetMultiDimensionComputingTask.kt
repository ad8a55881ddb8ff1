/*
 * Finds existing non-empty target cells of a multi-axis aggregation unit and writes a zero
 * contribution for each. The constructor opens one query session per axis. Each query restricts
 * that axis to its units' targets and adds the scope filter and any extra filters; it selects
 * every dimension and then the main measure. scan walks the sessions in axis order, skips default
 * values and cells the masker shields for that axis, and passes a reused key to an action. The
 * base class adds the zero to the worker's temp cube, and V2 writes it to the shared list. The
 * sessions stay open until close.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.tempStorages.AggResult
import kd.olap.fel.common.OperateUtils

/**
 * Existing non-empty target cells (one query per axis) get a zero contribution, so targets
 * whose sources are gone are rewritten (shielded ones are kept). This form feeds the worker's
 * temp cube.
 */
open class ExistTargetMultiDimensionComputingTask(cubeWorkspace: CubeWorkspace,
                                                  filter: DimensionFilterCollection,
                                                  protected val unit: MultiDimensionAggComputingUnit,
                                                  protected val mainMeasure: Measure) : ComputingTask() {
    /**
     * The metadata cube is used for keys, queries and the masker.
     */
    protected val cube: Cube = cubeWorkspace.metadata
    /**
     * The masker comes from the shield rules scanned for this unit and scope, and scan asks it
     * about one axis at a time.
     */
    private val _masker = AggShieldRuleFilterBuilder(cube).apply { scanForMultiDimensionAgg(unit, filter) }.getAggShieldRuleMasker()
    /**
     * The sessions are built in getAxes order, so index i in scan pairs each session with axis i.
     */
    private val _sessions: List<IQuerySession> = unit.getAxes().map { axis ->
        val builder = QueryBuilder(cube)
        // Only the target members of this axis are read, so every row found is an existing target
        // cell on that axis.
        builder.addFilter(axis.dimension, axis.getUnits().map { it.target }.toTypedArray())
        builder.addFilter(filter)
        unit.getExFilters()?.let { builder.addFilter(it) }
        val q = builder.query
        // The dimensions are added before the measure, which is why scan takes the last select
        // field as the measure and all earlier ones as dimensions.
        q.getDimensions().addAll(cube.dimensions)
        q.getMeasures().add(mainMeasure)
        cubeWorkspace.createQuerySession(q, true)
    }

    protected fun scan(action: (SimpleRowKey) -> Unit) {
        for ((i, session) in _sessions.withIndex()) {
            // This is the axis dimension's position, which the masker needs to decide shielding
            // per axis.
            val axis = unit.getAxes()[i].dimension.position
            session.createReader().use { reader ->
                val sf = reader.getSelectFields()
                val keyReader = RowKeyReader(cube, Array(sf.count - 1) { sf[it] as IDimensionSelectField })
                val measureField = sf[sf.count - 1] as IMeasureSelectField
                // One key is refilled for every row, so an action that keeps it must copy it.
                // TempCube copies on add, and V2 calls key.copy().
                val key = SimpleRowKey(cube)
                while (reader.next()) {
                    // Empty cells are skipped before the key is even read.
                    if (OperateUtils.isDefaultValue(measureField.current)) continue
                    keyReader.read(key)
                    // a cell the agg-shield rules keep from this axis is not rewritten
                    if (!_masker.isShielded(key.getArray(), axis)) action(key)
                }
            }
        }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val tempCube = res.getTempCube(mainMeasure)
        val strategy = AggAddOrUpdateStrategy()
        // The value is zero, so a cell already in the temp cube keeps its sum. The index is
        // negative, so AggAddOrUpdateStrategy replaces it with the index of any later contribution
        // whose index is known.
        val zero = ComputingResult(targetKeyIndexAtMainCube = -2).apply { setMeasureValue(0L) }
        // Reusing one zero object is fine: an add stores a copy, and an update changes the stored
        // value, not this one.
        scan { key -> tempCube.addOrUpdate(key, zero, strategy) }
    }

    /**
     * The lock time is the sum over the per-axis sessions.
     */
    override fun getLockTime(): Long = _sessions.sumOf { it.getLockTime() }

    /**
     * The sessions opened in the constructor are released here; close calls this only once.
     */
    override fun closeCore() {
        for (session in _sessions) session.close()
    }
}

/**
 * The same into the shared aggregation result list.
 */
class ExistTargetMultiDimensionComputingTaskV2(private val computingWorkspace: ComputingWorkspace,
                                               cubeWorkspace: CubeWorkspace,
                                               filter: DimensionFilterCollection,
                                               unit: MultiDimensionAggComputingUnit) :
    ExistTargetMultiDimensionComputingTask(cubeWorkspace, filter, unit, computingWorkspace.mainMeasure) {
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        // A new writer is made on each call, and flush after the scan pushes its buffered rows
        // into the shared list.
        val writer = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
        scan { key -> writer.add(AggResult(0L, key.copy(), -2)) }
        writer.flush()
    }
}
