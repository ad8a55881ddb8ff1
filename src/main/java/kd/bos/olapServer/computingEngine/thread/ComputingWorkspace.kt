/*
 * Runs one level of cube calculations and writes the results back into the cube workspace. The
 * constructor sorts the level's units into kinds, creates one private resource per worker and
 * links a chain of tasks. compute() then runs that chain in order, merges each worker's temporary
 * cube and records timing and count statistics in the command context.
 * copyTempCubeDataToMainCube() must come after compute(): it writes the merged multi-dimension
 * result, then the shared aggregate and target lists, through a single writer. close() releases
 * only the shared resource container; the tasks are closed one by one as compute() finishes them.
 */
package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.Future

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.defaultWorkerCount
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.ComputingLevel
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.MapEntryIterator
import kd.bos.olapServer.computingEngine.SingleMeasureValues
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.batchTasks.CollectComplexFactorTask
import kd.bos.olapServer.computingEngine.batchTasks.CollectSimpleFactorTask
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.ExistTargetComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.FullComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.GroupComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.StandardComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTaskV2
import kd.bos.olapServer.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTaskV2
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.olap.fel.common.OperateUtils

class ComputingWorkspace(
    mainDimension: Dimension?,
    val mainMeasure: Measure,
    val cubeWorkspace: CubeWorkspace,
    val computingLevel: ComputingLevel,
    val resourcePool: ByteBufferResourcePool
) : Closeable {

    /**
     * Write strategy for the main measure: it refuses to add a row whose new main value is a
     * default value, and on update it checks the stored value first.
     */
    private class IgnoreDefaultValueStrategy(var measureValue: SingleMeasureValues) :
        IAddOrUpdateStrategy<IMeasureValues> {

        override fun canAdd(): Boolean {
            return !OperateUtils.isDefaultValue(measureValue.mainMeasureValue)
        }

        override val supportModifiedValue: Boolean
            get() = true

        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            val oldMeasure = current.get(measureValue.mainMeasureIndex)
            // When the stored value already equals the incoming one, the pending main value is set
            // to undefined. newValue itself is returned as is.
            if (OperateUtils.valueEquals(measureValue.mainMeasureValue, oldMeasure)) {
                measureValue.mainMeasureValue = undefined
            }
            return newValue
        }
    }

    private val ctx: ComputingContext
    val sharedResourceContainer: SharedComputingResourceContainer
    /**
     * Holds one container per worker, sized by workerCount. compute() gives index 0 to the calling
     * thread, and each container's temp cube is merged afterwards.
     */
    private val _privateResources: Array<ComputingResourceContainer>
    val dependencyContainer: UnitDependencyMapperContainer
    private val fullUnits: MutableList<IComputingUnit> = ArrayList()
    private val multiAggUnits: List<MultiDimensionAggComputingUnit>
    private val workerCount: Int
    /**
     * Stays null until compute() has merged the temp cubes; copyTempCubeDataToMainCube skips it
     * while null.
     */
    private var _multiAggResult: Iterable<Map.Entry<IDimensionKeys, ComputingResult>>? = null

    /**
     * Tail of the singly linked task chain; _startTask is its head. Tasks are joined through
     * nextTask by addTask.
     */
    private var _lastTask: ComputingTask? = null
    private var _startTask: ComputingTask? = null

    private val commandContext: CommandContext?
    private val continueToken: IContinueToken
    /**
     * Set by compute() from System.nanoTime(). copyTempCubeDataToMainCube adds the writer's lock
     * time to it to report when the write lock was entered.
     */
    private var _exitQueryLockTime: Long = 0
    /**
     * Counts every row handed to the writer in write(), whether it was added, updated or
     * add-or-updated.
     */
    private var _resultCount: Long = 0

    val cube: Cube
        get() = cubeWorkspace.metadata

    /**
     * Each task runs on the calling thread with worker 0's resources while workerStarter is reset
     * for that task. The caller then waits for the workers before moving on, so tasks never
     * overlap.
     */
    fun compute() {
        commandContext?.setTimeState(CommandExecuteState.waitingQueryLock)
        val workerStarter = ComputingWorkerStarter(ctx, _privateResources)
        try {
            // Makes workerStarter visible through OlapContext while the chain runs. The finally
            // block pops it even when a task throws.
            OlapContext.push(workerStarter)
            var task = _startTask
            while (task != null) {
                task.use { currentTask ->
                    currentTask.onStarting()
                    workerStarter.reset(currentTask)
                    try {
                        currentTask.executeJob(_privateResources[0], ctx)
                    } catch (ex: Exception) {
                        synchronized(workerStarter) {
                            val cancellable = OlapContext.tryGetContext(ICancellable::class.java)
                            cancellable?.cancel(ex)
                            if (workerStarter.cex == null) {
                                workerStarter.cex = ex
                            }
                        }
                    }
                    // Runs after a failure too, so every task's workers are awaited and closed.
                    // use then closes the task before the loop moves to nextTask.
                    workerStarter.waitWorkersAndClose()
                }
                task = task.nextTask
            }
        } finally {
            OlapContext.pop(workerStarter)
        }
        val jobs: MutableList<Future<*>> = ArrayList()
        // One MergeTask receives every worker's temp cube, each merge submitted as its own job on
        // ComputingTask.executor. Workers whose tempCube is null are skipped.
        val mergeTask = MergeTask(AggAddOrUpdateStrategy())
        for (resource in _privateResources) {
            val tempCube = resource.tempCube ?: continue
            val future = ComputingTask.executor.submit(Callable {
                mergeTask.merge(tempCube)
            })
            jobs.add(future)
        }
        // get() blocks until every merge ends and rethrows a merge failure, which happens before
        // _multiAggResult is set.
        for (future in jobs) {
            future.get()
        }
        _multiAggResult = mergeTask.result
        commandContext?.setState(CommandExecuteState.enterQueryLock, queryLockTime)
        commandContext?.setState(CommandExecuteState.selectCount, ctx.getFactorCount().get())
        _exitQueryLockTime = System.nanoTime()
        commandContext?.setTimeState(CommandExecuteState.exitQueryLock, _exitQueryLockTime)
    }

    /**
     * Closed tasks are dropped. The first task kept becomes both head and tail, and each later one
     * is linked after the tail.
     */
    private fun addTask(task: ComputingTask) {
        if (task.isClosed) return
        if (_lastTask == null) {
            _startTask = task
            _lastTask = task
        } else {
            _lastTask!!.nextTask = task
            _lastTask = task
        }
    }

    /**
     * Closed tasks are removed before grouping. A list that is empty, or empties after the
     * removal, adds nothing, so an empty GroupComputingTask never enters the chain.
     */
    private fun addTaskGroup(tasks: MutableList<ComputingTask>) {
        if (tasks.isEmpty()) return
        tasks.removeIf { task: ComputingTask -> task.isClosed }
        if (tasks.isEmpty()) return
        addTask(GroupComputingTask(tasks.toTypedArray()))
    }

    /**
     * Fixes the run order: full units, exist-target search, factor collection, standard units,
     * then the multi-dimension aggregate pair. Within each group, simple units come before complex
     * units.
     */
    private fun initTasks() {
        val filter = computingLevel.filter

        //full task
        run {
            val fullTasks: MutableList<ComputingTask> = ArrayList()
            for (unitIndex in fullUnits.indices) {
                val unit = fullUnits[unitIndex]
                fullTasks.add(FullComputingTask(this, unit, dependencyContainer.indexOf(unit)))
            }
            addTaskGroup(fullTasks)
        }

        //exist target task
        run {
            val existTasks: MutableList<ComputingTask> = ArrayList()
            if (dependencyContainer.simpleUnits.count > 0) {
                existTasks.add(ExistTargetComputingTask(this, dependencyContainer.simpleUnits))
            }
            if (dependencyContainer.complexUnits.count > 0) {
                existTasks.add(ExistTargetComputingTask(this, dependencyContainer.complexUnits))
            }
            addTaskGroup(existTasks)
        }

        //collect fact
        run {
            val collectTasks: MutableList<ComputingTask> = ArrayList()
            if (dependencyContainer.simpleUnits.count > 0) {
                collectTasks.add(CollectSimpleFactorTask(this, dependencyContainer.simpleUnits))
            }
            if (dependencyContainer.complexUnits.count > 0) {
                collectTasks.add(CollectComplexFactorTask(this, dependencyContainer.complexUnits))
            }
            addTaskGroup(collectTasks)
        }

        //计算非聚合类普通单元
        if (dependencyContainer.count > 0) {
            addTask(StandardComputingTask(this))
        }

        if (multiAggUnits.isNotEmpty()) {
            // A non-null result selects the small-target path with the first task classes; null
            // selects the V2 classes, which also receive this workspace.
            val existValueMaxSize = computingLevel.isMultiAggUnitsSmallTargetMode(cube)
            if (existValueMaxSize != null) {
                // The long converter is set only when the comparer really is a
                // TargetKeyEqualityComparer; otherwise the safe cast yields null and nothing is
                // set.
                val comparer = ctx.targetKeyComparer as? TargetKeyEqualityComparer
                comparer?.converter = computingLevel.getLongConverter(cube)
                val multiAggTasks = mutableListOf<ComputingTask>()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(ExistTargetMultiDimensionComputingTask(cubeWorkspace, filter, mUnit, mainMeasure))
                }
                addTaskGroup(multiAggTasks)
                // The list is reused: the exist-target group has already been wrapped in its own
                // GroupComputingTask, so clearing it does not touch that group.
                multiAggTasks.clear()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(AggMultiDimensionComputingTask(cubeWorkspace, filter, mUnit, mainMeasure))
                }
                addTaskGroup(multiAggTasks)
            } else {
                val multiAggTasks = mutableListOf<ComputingTask>()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(ExistTargetMultiDimensionComputingTaskV2(this, cubeWorkspace, filter, mUnit))
                }
                addTaskGroup(multiAggTasks)
                multiAggTasks.clear()
                for (mUnit in multiAggUnits) {
                    multiAggTasks.add(AggMultiDimensionComputingTaskV2(this, cubeWorkspace, filter, mUnit, mainMeasure))
                }
                addTaskGroup(multiAggTasks)
            }
        }
    }

    /**
     * One SingleMeasureValues object is shared by the strategy and every write() call. Each row
     * overwrites its main value, which the strategy then reads.
     */
    fun copyTempCubeDataToMainCube() {
        val measureValues = SingleMeasureValues(cube.measures.count, mainMeasure.position)
        val strategy = IgnoreDefaultValueStrategy(measureValues)
        cubeWorkspace.createWriter(strategy).use { writer ->
            try {
                if (_multiAggResult != null) {
                    val aggResultItr: IComputingResultIterator = MapEntryIterator(_multiAggResult!!.iterator())
                    write(writer, aggResultItr, measureValues)
                }
                // Aggregate results are flushed into the shared container before polling, so the
                // poll loop below reads them.
                sharedResourceContainer.flushAggResultList()
                var aggResultList = sharedResourceContainer.pollSubAggTargetList()
                while (aggResultList != null) {
                    write(writer, aggResultList.iterator(), measureValues)
                    aggResultList = sharedResourceContainer.pollSubAggTargetList()
                }
                // The poll position is reset between the aggregate lists and the target lists.
                sharedResourceContainer.resetPollIndex()
                var targetList = sharedResourceContainer.pollSubTargetList()
                while (targetList != null) {
                    write(writer, targetList.iterator(), measureValues)
                    targetList = sharedResourceContainer.pollSubTargetList()
                }
                commandContext?.setTimeState(CommandExecuteState.enterWriteLock, _exitQueryLockTime + writer.writeLockTime)
                commandContext?.setState(CommandExecuteState.resultCount, _resultCount)
            } finally {
                // Runs even if a write throws, so the writer is always forced inside a
                // ParallelTaskManager scope and the command context gets the writer's transaction
                // id.
                ParallelTaskManager.begin().use { writer.force() }
                commandContext?.updateTransactionVersion(writer.transactionId)
            }
        }
        commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
    }

    /**
     * Picks the write by row index: -1 means a new key and calls add; any other negative value
     * calls addOrUpdate by key; zero or more updates that row in place. For example, rowIndex -2
     * goes to addOrUpdate. Once the continue token refuses, the loop stops and the item it just
     * advanced to is not written.
     */
    private fun write(writer: IInputRowWriter, items: IComputingResultIterator, measureValues: SingleMeasureValues) {
        while (items.next() && continueToken.canContinue()) {
            val rowIndex = items.mainCubeRowIndex
            val measureValue = items.targetValue
            measureValues.mainMeasureValue = measureValue
            if (rowIndex < 0) {
                if (rowIndex == -1L) {
                    _resultCount++
                    writer.add(items.targetKey, measureValues)
                } else {
                    _resultCount++
                    writer.addOrUpdate(items.targetKey, measureValues)
                }
            } else {
                _resultCount++
                writer.update(rowIndex, measureValues)
            }
        }
    }

    /**
     * Adds up getLockTime() along the whole chain from _startTask. The tasks are already closed
     * when compute() reads this, but the links are still walked.
     */
    private val queryLockTime: Long
        get() {
            var result: Long = 0
            var task = _startTask
            while (task != null) {
                result += task.getLockTime()
                task = task.nextTask
            }
            return result
        }

    private var _isClosed = false

    /**
     * Repeated calls do nothing after the first; only the shared resource container is closed.
     */
    override fun close() {
        if (_isClosed) return
        _isClosed = true
        sharedResourceContainer.close()
    }

    /**
     * The order matters: ctx and the shared container must exist before the per-worker resources
     * are created, and initTasks runs last because the tasks take this workspace and its fields.
     */
    init {
        ctx = ComputingContext(cubeWorkspace, mainDimension, mainMeasure)
        sharedResourceContainer = SharedComputingResourceContainer(ctx, resourcePool)
        dependencyContainer = computingLevel.createDependencyMapperContainer()
        multiAggUnits = computingLevel.multiAggUnits
        workerCount = defaultWorkerCount
        commandContext = OlapContext.tryGetContext(CommandContext::class.java)
        continueToken = CancellableToken.continueToken

        for (i in 0 until computingLevel.count) {
            val unit = computingLevel.get(i)
            // Only units in Full mode are collected here; the other units reach the task chain
            // through dependencyContainer or multiAggUnits.
            if (unit.computeMode == ComputeMode.Full) fullUnits.add(unit)
        }
        //创建目标维度比较器
        ctx.targetKeyComparer = TargetKeyEqualityComparer.buildFromFilter(cube.dimensions, computingLevel.filter)
        //创建多线程计算资源
        _privateResources = Array(workerCount) { sharedResourceContainer.createComputingResource() }
        initTasks()
        // The property values are discarded. The getters are called only for their effect on the
        // shared container, and only when standard or multi-dimension aggregate units exist.
        if (dependencyContainer.count > 0) sharedResourceContainer.targetList
        if (multiAggUnits.isNotEmpty()) sharedResourceContainer.aggResultList
    }
}
