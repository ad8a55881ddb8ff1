/*
 * Evaluates queued target rows by draining sub-lists from the workspace's shared resource
 * container and writing each row's computed main measure value back into its list. onStarting
 * flushes the shared target list after the base start-up runs. executeJobCore then polls sub-lists
 * until none remain, switching a per-resource scope to each row's unit, target key and factors
 * before running the unit. Exceptions from a unit are rethrown as runtime exceptions that name the
 * unit, and an undefined result is stored as null.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer.tools.Res

class StandardComputingTask(private val computingWorkspace: ComputingWorkspace) : ComputingTask() {
    override fun onStarting() {
        super.onStarting()
        computingWorkspace.sharedResourceContainer.targetList.flush()
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        var targetList: MutableLinkedListFactorRow? = computingWorkspace.sharedResourceContainer.pollSubTargetList()
        val continueToken: IContinueToken = CancellableToken.continueToken
        while (targetList != null) {
            // One scope is fetched per sub-list and re-pointed by switch for every row, so no row
            // state survives the switch.
            val scope = res.getScope()
            val source = targetList.iterator()
            val units = computingWorkspace.dependencyContainer
            // next() runs before the cancel check, so once cancelled each later polled list is
            // still advanced once and then left without updates.
            while (source.next() && continueToken.canContinue()) {
                val targetKey = source.getTargetKey()
                val unit = units.get(source.getCalcUnitId())
                scope.switch(unit, targetKey, source.getFactorArray())
                val mainMeasureValue = execute(unit, scope)
                targetList.updateTargetValue(source.getIndex(), mainMeasureValue)
            }
            // The list's own factor count is added, even when cancellation stopped the rows early.
            ctx.getFactorCount().addAndGet(targetList.getFactorCount())
            targetList = computingWorkspace.sharedResourceContainer.pollSubTargetList()
        }
    }

    private fun execute(unit: IComputingUnit, scope: IComputingScope): Any? {
        var value: Any?
        try {
            value = unit.execute(scope)
        } catch (ex: ArithmeticException) {
            val subMessage = ex.message
            // An ArithmeticException without a message is reported under its own resource key.
            if (subMessage == null) {
                throw Res.getRuntimeException(Res.ComputingTaskException_3, ex, *arrayOf(unit))
            }
            // These are the exact JDK texts for BigInteger and BigDecimal division by zero;
            // integer "/ by zero" does not match and falls to the general message.
            if ("BigInteger divide by zero" == subMessage || "Division by zero" == subMessage) {
                throw Res.getRuntimeException(Res.ComputingTaskException_2, ex, *arrayOf(unit))
            } else {
                throw Res.getRuntimeException(Res.ComputingTaskException_1, ex, *arrayOf(unit, ex.message))
            }
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.ComputingTaskException_1, ex, *arrayOf(unit, ex.message))
        }
        // The undefined sentinel is compared by identity and turned into null before being stored.
        if (value === undefined) {
            value = null
        }
        return value
    }
}
