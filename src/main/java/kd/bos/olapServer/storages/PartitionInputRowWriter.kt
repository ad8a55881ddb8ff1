/*
 * Writes cube input rows into partitions. Each key is routed to its partition's InputRowList while
 * that partition's write lock is held. Moving to another partition, or reaching 500,000 writes in
 * one partition, flushes the current list, sends onForcePartition and swaps the lock. A
 * plugin-created observer is notified of each write and reads its details from this writer acting
 * as context. force commits and close rolls back an active transaction, so force must come first
 * for writes to persist.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.allValuesIsUndefined
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.EmptyPartitionItem
import kd.bos.olapServer.metadata.IPartitionItem
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.transactions.ITransaction
import kd.bos.olapServer.transactions.TransactionState

internal class PartitionInputRowWriter(private val cubeWorkspace: CubeWorkspace,
                                       private val _tran: ITransaction,
                                       override val strategy: IAddOrUpdateStrategy<IMeasureValues>?,
                                       private val subCubeWorkspaces: Array<PartitionCubeWorkspace>) : IInputRowWriter,
        ICubeDataObserverContext,
        IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {

    private val metadata: Cube
        get() = cubeWorkspace.metadata
    private val creatingEventArgs = InputRowWriterCreatingEventArgs(this)
    private var _lockTime: Long = 0
    private var currentLock: Closeable? = null
    private var currentInputRowList: InputRowList? = null
    private var currentPartitionPosition = -1
    private var currentPartitionItem: IPartitionItem = EmptyPartitionItem
    private var currentObserver: ICubeDataObserver? = null
    /**
     * Wraps the incoming key with the partition's marking; its baseKeys is reassigned for each row
     * instead of allocating a new wrapper.
     */
    private var currentMarkKey = MarkDimensionKeys(cubeWorkspace.metadata, EmptyDimensionKeys)

    /**
     * Plugins may customize the writer before the observer is built; if none is produced, the null
     * checks below skip every notification.
     */
    init {
        cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
        currentObserver = creatingEventArgs.createCubeDataObserver()
    }

    private var partitionWriteCount = 0
    private var writeCount: Long = 0
    private var _index = -1

    private fun getSubInputRowList(key: IDimensionKeys): InputRowList {
        val partition = cubeWorkspace.metadata.partition
        val partitionPosition = partition.getPartitionPosition(key)
        val inputRowList = getSubInputRowList(partitionPosition)
        currentMarkKey.baseKeys = key
        return inputRowList
    }

    private fun getSubInputRowList(partitionPosition: Int): InputRowList {
        var _currentInputRowList = currentInputRowList
        // A different partition, or the first call, takes that partition's lock and rebuilds the
        // marked key with the partition's own metadata.
        if (partitionPosition != currentPartitionPosition || _currentInputRowList == null) {
            val partitionWorkspace = switchLock(partitionPosition, _currentInputRowList)
            currentPartitionPosition = partitionPosition
            currentMarkKey = MarkDimensionKeys(partitionWorkspace.metadata, EmptyDimensionKeys)
            currentPartitionItem = partitionWorkspace.partitionItem
            _currentInputRowList = partitionWorkspace.inputRowList
            currentInputRowList = _currentInputRowList
        }
        // periodically release and re-acquire the partition lock during long writes
        if (partitionWriteCount >= 500_000) {
            switchLock(partitionPosition, _currentInputRowList)
        }
        return _currentInputRowList
    }

    /**
     * The old lock is closed before blocking on the new one, so two partition locks are never held
     * together. onForcePartition fires only if the previous partition had writes. Time spent
     * waiting accumulates in nanoseconds.
     */
    private fun switchLock(partitionPosition: Int, currentInputRowList: InputRowList?): PartitionCubeWorkspace {
        writeCount += partitionWriteCount
        currentInputRowList?.force()
        if (currentPartitionPosition >= 0 && partitionWriteCount > 0) {
            currentObserver?.onForcePartition()
            partitionWriteCount = 0
        }
        this.currentLock?.close()
        val partitionCubeWorkspace = subCubeWorkspaces[partitionPosition]
        val st = System.nanoTime()
        this.currentLock = partitionCubeWorkspace.dataLock.writeLock
        _lockTime += System.nanoTime() - st
        return partitionCubeWorkspace
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        val inputRowList = getSubInputRowList(key)
        // Passing this writer as the dictionary observer routes the list's insert and update
        // callbacks to onAdded and onUpdated. Without a current observer, no callbacks are made.
        return inputRowList.addOrUpdate(currentMarkKey, value, strategy, if (currentObserver == null) null else this) < 0
    }

    override fun add(key: IDimensionKeys, values: IMeasureValues) {
        // With no strategy adds are allowed; a strategy that refuses them turns the call into a
        // no-op.
        if (strategy?.canAdd() ?: true) {
            val inputRowList = getSubInputRowList(key)
            _index = inputRowList.add(currentMarkKey, values)
            partitionWriteCount++
            currentObserver?.onAdded(key, values)
        }
    }

    override fun update(rowIndex: Long, values: IMeasureValues) {
        // The global row index packs the partition position and the row within it, and that
        // position selects the list to lock.
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val inputRowList = getSubInputRowList(RowIndexUtil.getPartitionPosition(rowIndex))
        val updateValues = if (strategy != null && strategy.supportModifiedValue)
            strategy.modifiedValue(inputRowList.getMeasureValues(index), values)
        else
            values
        val key = inputRowList.update(index, updateValues)
        val observer = currentObserver
        // Updates whose values are all undefined change nothing and are not reported. Otherwise
        // the stored key is unmarked back to a cube-level key for the observer.
        if (observer != null && !updateValues.allValuesIsUndefined()) {
            _index = index
            currentMarkKey.baseKeys = UnMarkDimensionKeys(cubeWorkspace.metadata, currentPartitionItem, key)
            partitionWriteCount++
            observer.onUpdated(currentMarkKey.baseKeys, updateValues)
        }
    }

    /**
     * These partition-addressed overloads write directly, with no strategy, observer or write
     * counting.
     */
    override fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        val inputRowList = getSubInputRowList(partionId)
        inputRowList.add(key, values)
    }

    override fun update(partionId: Int, rowIndex: Int, values: IMeasureValues) {
        val inputRowList = getSubInputRowList(partionId)
        inputRowList.update(rowIndex, values)
    }

    /**
     * Called by the list during addOrUpdate; the recorded index lets the observer read index and
     * globalIndex from this context.
     */
    override fun onAdded(addIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        val observer = currentObserver
        if (observer != null) {
            _index = addIndex
            partitionWriteCount++
            observer.onAdded(currentMarkKey.baseKeys, value)
        }
    }

    override fun onUpdated(updateIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        val observer = currentObserver
        if (observer != null && !value.allValuesIsUndefined()) {
            _index = updateIndex
            partitionWriteCount++
            observer.onUpdated(currentMarkKey.baseKeys, value)
        }
    }

    override val cubeId: Int
        get() = cubeWorkspace.cubeId
    override val tid: Long
        get() = _tran.version.id
    override val partitionId: Int
        get() = currentPartitionPosition
    override val index: Int
        get() = _index
    override val globalIndex: Long
        get() = RowIndexUtil.getRowIndex(currentPartitionPosition, _index)
    override val keyInPartition: IDimensionKeys
        get() = currentMarkKey

    /**
     * Counts are added to writeCount first, so onForce runs if anything was written during this
     * writer's life. The commit happens even without an observer.
     */
    override fun force() {
        currentInputRowList?.force()
        val observer = currentObserver
        if (observer != null) {
            writeCount += partitionWriteCount
            if (writeCount > 0) {
                if (partitionWriteCount > 0) {
                    observer.onForcePartition()
                    partitionWriteCount = 0
                }
                observer.onForce()
            }
        }
        _tran.commit()
    }

    /**
     * A transaction still active here was never committed by force.
     */
    override fun close() {
        currentLock?.close()
        if (_tran.state == TransactionState.Active) {
            _tran.rollback()
        }
    }

    override val writeLockTime: Long
        get() = _lockTime
    override val transactionId: Long
        get() = _tran.version.id
}
