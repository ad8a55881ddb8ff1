/*
 * Aggregates a main measure for a multi-dimension aggregation unit by reading source rows from the
 * cube and adding each row's signed value into a temporary cube. The constructor fixes the order:
 * cube metadata first, then the query built from the unit's factors and filters, then a
 * shield-rule scan of that query's filter, then the mapper fed with the resulting masker, and
 * finally the query session. createSource opens a reader on that session and wraps it in a batched
 * iterator of row keys and measure values. executeJobCore maps every source row to its targets,
 * applying plus or negate per operator and skipping default values. closeCore closes the session,
 * and getLockTime reads the lock time from it.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

open class AggMultiDimensionComputingTask(protected val cubeWorkspace: CubeWorkspace, protected val filter: DimensionFilterCollection, protected val unit: MultiDimensionAggComputingUnit, protected val mainMeasure: Measure) : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession
    protected val cube: Cube
    /**
     * Protected so subclasses can build their own row-to-target iterators from the same mapping.
     */
    protected val mapper: MultiDimensionAggDependencyMapper

    init {
        cube = cubeWorkspace.metadata
        // createQuery reads cube, so cube must already be assigned on the line above.
        _query = createQuery()
        val aggRuleBuilder = AggShieldRuleFilterBuilder(cube)
        // The scan must finish before the mapper is built, because the mapper takes the masker
        // this scan produces.
        aggRuleBuilder.scanForMultiDimensionAgg(unit, _query.getFilter())

        mapper = MultiDimensionAggDependencyMapper(unit, aggRuleBuilder.getAggShieldRuleMasker())
        _querySession = cubeWorkspace.createQuerySession(_query, true)
    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        val iterator = unit.getFactors()
        while (iterator.hasNext()) {
            val pair = iterator.next()
            val dim = pair.first
            val members = pair.second
            // Each factor dimension is restricted to exactly the members the unit lists for it.
            builder.addFilter(dim, members.toTypedArray<Member>())
        }
        builder.addFilter(filter)
        val exFilters = unit.getExFilters()
        if (exFilters != null) {
            builder.addFilter(exFilters)
        }
        val q = builder.query
        // Every cube dimension is selected, followed by one measure, which is the layout
        // createSource expects.
        q.getDimensions().addAll(cube.dimensions)
        q.getMeasures().add(mainMeasure)
        return q
    }

    protected fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Any>>> {
        val queryReader = _querySession.createReader()

        val selectFields = queryReader.getSelectFields()
        // All select fields except one are taken as dimension fields; with three dimensions and
        // one measure, size is 3 and indices 0 to 2 are cast.
        val size = selectFields.count - 1
        val fields = Array<IDimensionSelectField>(size) { selectFields.get(it) as IDimensionSelectField }

        val reader = RowKeyReader(cube, fields)

        // The measure field is found by name, not by position.
        val measureField = queryReader.getSelectFields().get(mainMeasure.name) as IMeasureSelectField

        // reusable buffer of entries filled batch by batch
        val buffer = Array(64) { KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(cube), null) }
        // The reader is returned alongside the iterator so the caller can close it.
        val result = BatchResourceIterator<SimpleRowKey, Any>(queryReader, buffer, CreateSourceFunction(reader, measureField))
        return Pair(queryReader, result)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCube = res.getTempCube(mainMeasure)
            val (queryReader, source) = createSource()
            // use closes the reader even when mapping or writing throws.
            queryReader.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val strategy = AggAddOrUpdateStrategy()
                // One result object is refilled for every target and passed to addOrUpdate.
                val result = ComputingResult(targetKeyIndexAtMainCube = -2)
                val continueToken: IContinueToken = CancellableToken.continueToken
                var factorCount: Long = 0
                while (source.next() && continueToken.canContinue()) {
                    val current = source.current
                    val targetItr = seqBuilder.createIterator(current.getKey())
                    while (targetItr.next()) {
                        // Every mapped target is counted, including those skipped below as default
                        // values.
                        factorCount++
                        val measureValue: Any
                        when (targetItr.getOperator()) {
                            AggOperators.PLUS -> measureValue = OperateUtils.plus(current.getValue())
                            // For a source value of 5, a SUBTRACT target contributes -5 and a PLUS
                            // target contributes 5.
                            AggOperators.SUBTRACT -> measureValue = OperateUtils.negate(current.getValue())
                            else -> throw NotSupportedException("not support " + targetItr.getOperator())
                        }
                        if (OperateUtils.isDefaultValue(measureValue)) {
                            continue
                        }
                        result.setMeasureValue(measureValue)
                        // The source row key is passed together with the shared strategy and the
                        // refilled result.
                        tempCube.addOrUpdate(current.getKey(), result, strategy)
                    }
                }
                // The count is added once after the loop, also when the loop ended through
                // cancellation.
                ctx.getFactorCount().addAndGet(factorCount)
            }
        } catch (ex: Exception) {
            // Every failure, including an unsupported operator, is rethrown with the unit and the
            // original message.
            throw Res.getRuntimeException(Res.ComputingTaskException_1, ex, *arrayOf(unit, ex.message))
        }
    }

    override fun getLockTime(): Long {
        return _querySession.getLockTime()
    }

    override fun closeCore() {
        _querySession.close()
    }
}
