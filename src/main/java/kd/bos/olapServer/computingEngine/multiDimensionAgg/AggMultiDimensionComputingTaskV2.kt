/*
 * Runs the same aggregation as its base task, but appends results to the workspace's shared
 * aggregation result list instead of a per-resource temporary cube. The query, session, mapper and
 * source iterator all come from the base class, so row reading, operator handling and
 * default-value skipping match it. Each kept value becomes an AggResult carrying its own copy of
 * the row key and a fixed target index. The writer is flushed only after the loop ends normally
 * and the factor count has been added.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.tempStorages.AggResult
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

class AggMultiDimensionComputingTaskV2(private val computingWorkspace: ComputingWorkspace, cubeWorkspace: CubeWorkspace, filter: DimensionFilterCollection, unit: MultiDimensionAggComputingUnit, mainMeasure: Measure) : AggMultiDimensionComputingTask(cubeWorkspace, filter, unit, mainMeasure) {
    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            // The writer is obtained before the reader is opened, so a failure in createSource
            // leaves nothing written.
            val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
            val (queryReader, source) = createSource()
            queryReader.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()

                val continueToken: IContinueToken = CancellableToken.continueToken
                var factorCount: Long = 0
                // The same fixed index is stored on every AggResult this task produces.
                val targetKeyIndexAtMainCube: Long = -2
                while (source.next() && continueToken.canContinue()) {
                    val current = source.current
                    val targetItr = seqBuilder.createIterator(current.getKey())
                    while (targetItr.next()) {
                        // Incremented for each mapped target, before the default-value check, so
                        // skipped targets also count.
                        factorCount++
                        val measureValue: Any
                        when (targetItr.getOperator()) {
                            AggOperators.PLUS -> measureValue = OperateUtils.plus(current.getValue())
                            AggOperators.SUBTRACT -> measureValue = OperateUtils.negate(current.getValue())
                            else -> throw NotSupportedException("not support " + targetItr.getOperator())
                        }
                        if (OperateUtils.isDefaultValue(measureValue)) {
                            continue
                        }
                        // The source entries are reusable buffers, so the key array is copied to
                        // keep each stored result from changing when later batches refill the
                        // buffer.
                        val array = current.getKey().getArray().copyOf()
                        val key = SimpleRowKey(cube, array)
                        tempCubeWriter.add(AggResult(measureValue, key, targetKeyIndexAtMainCube))
                    }
                }
                ctx.getFactorCount().addAndGet(factorCount)
                // Flushing comes after the factor count and inside use, so an exception thrown
                // earlier skips it.
                tempCubeWriter.flush()
            }
        } catch (ex: Exception) {
            // Any failure is rethrown with the unit and the original message, in the same way as
            // in the base task.
            throw Res.getRuntimeException(Res.ComputingTaskException_1, ex, *arrayOf(unit, ex.message))
        }
    }
}
