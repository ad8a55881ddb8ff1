/*
 * Keeps the cube's write lock for the writer's whole lifetime and sends added and updated rows
 * into the workspace's InputRowList under one transaction. Plugins can supply an optional
 * ICubeDataObserver during construction. The lock is taken first and the wait is timed; if plugin
 * setup then throws, the lock is released. Each write that reaches the observer first sets the
 * current row index and key, so the observer can read them back through ICubeDataObserverContext
 * during the callback. Call force() to flush the list, notify the observer and commit. Then call
 * close(), which releases the lock and rolls back a transaction that is still active.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.allValuesIsUndefined
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.transactions.ITransaction
import kd.bos.olapServer.transactions.TransactionState

/**
 * 实现写入数据的实现类.
 */
class BasicInputRowWriter(
        cubeWorkspace: CubeWorkspace,
        realWorkspace: BasicCubeWorkspace,
        private val _tran: ITransaction,
        override val strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        dataLock: CubeDataLock) : IInputRowWriter, ICubeDataObserverContext, IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {
    /**
     * Time spent waiting for the write lock, in nanoseconds, reported by writeLockTime.
     */
    private val _lockTime : Long
    /**
     * Acquired in init and released by close, or by init itself when setup fails.
     */
    private var _writeLock: Closeable?
    private val inputRowList: InputRowList
    /**
     * Incremented by add, and by updates only when they reach the observer; force sends the
     * observer's flush callbacks only when this is above zero.
     */
    private var writeCount : Long = 0
    private val creatingEventArgs: InputRowWriterCreatingEventArgs = InputRowWriterCreatingEventArgs(this)
    private val _observer: ICubeDataObserver?
    private var _index: Int
    override val index: Int
        get() = _index
    override val globalIndex: Long
        get() = _index.toLong()

    /**
     * Key of the row last reported; update can hand in InputRowList's reused boxed key, so it may
     * change on the next update.
     */
    private var _currentKey : IDimensionKeys
    override val keyInPartition: IDimensionKeys
        get() = _currentKey

    override val cubeId: Int

    init {
        // Times only the wait for the write lock, in nanoseconds, so writeLockTime can report it.
        val start = System.nanoTime()
        _writeLock = dataLock.writeLock
        _lockTime = System.nanoTime() - start

        // If creating the list or the observer throws, the lock is closed before rethrowing so a
        // failed constructor does not leave the cube locked.
        try {
            inputRowList = realWorkspace.inputRowList
            cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
            // When this is null, addOrUpdate passes no dictionary observer, so the
            // onAdded/onUpdated callbacks below are never invoked by the list.
            _observer = creatingEventArgs.createCubeDataObserver()
        }catch (ex : Throwable){
            _writeLock?.close()
            throw ex
        }
        // No row has been written yet, so the index is -1 and the key is EmptyDimensionKeys.
        _index = -1
        _currentKey = EmptyDimensionKeys
        cubeId = cubeWorkspace.cubeId
    }

    override val tid: Long
        get() = _tran.version.id

    override val partitionId: Int
        get() = -1

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // Returns true for any negative index from InputRowList, which covers a newly added row
        // and also Int.MIN_VALUE (nothing changed).
        return inputRowList.addOrUpdate(key, value, this.strategy, if(_observer == null) null else this) < 0
    }

    override fun add(key: IDimensionKeys, values: IMeasureValues) {
        // A null strategy allows the add; when canAdd() is false the row is skipped without error.
        if(this.strategy?.canAdd() ?: true){
            _index = inputRowList.add(key, values)
            _currentKey = key
            ++writeCount
            _observer?.onAdded(key, values)
        }
    }

    override fun update(rowIndex: Long, values: IMeasureValues) {
        // rowIndex must fit a non-negative Int, otherwise require throws IllegalArgumentException.
        require(rowIndex >= 0 && Int.MAX_VALUE > rowIndex)
        val index = rowIndex.toInt()
        var updateValues = values
        // When the strategy supports it, the stored values are computed from the current row
        // values and the incoming ones rather than replaced outright.
        if(null != strategy && strategy.supportModifiedValue){
            val oldValues = inputRowList.getMeasureValues(index)
            updateValues = strategy.modifiedValue(oldValues, values)
        }
        val key = inputRowList.update(index, updateValues)
        if(_observer != null){
            // Updates whose values are all undefined are stored but neither reported nor counted.
            if(!updateValues.allValuesIsUndefined()) {
                _index = index
                _currentKey = key
                ++writeCount
                _observer.onUpdated(key, updateValues)
            }
        }
    }

    /**
     * The partition id is ignored; this path skips the strategy, the observer and writeCount.
     */
    override fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues){
        inputRowList.add(key, values)
    }

    override fun update(partionId: Int, rowIndex: Int, values: IMeasureValues){
        inputRowList.update(rowIndex, values)
    }

    /**
     * Invoked by the list during addOrUpdate, only when this writer was passed as its observer.
     */
    override fun onAdded(addIndex : Int, key: IDimensionKeys, value: IMeasureValues) {
        if(_observer != null){
            _index = addIndex
            _currentKey = key
            ++writeCount
            _observer.onAdded(key, value)
        }
    }

    override fun onUpdated(updateIndex : Int, key: IDimensionKeys, value: IMeasureValues) {
        if (_observer != null ){
            if(!value.allValuesIsUndefined()) {
                _index = updateIndex
                _currentKey = key
                ++writeCount
                _observer.onUpdated(key, value)
            }
        }
    }

    /**
     * Order matters: rows are flushed first, then the observer is told (partition flush before the
     * overall flush), and only then is the transaction committed.
     */
    override fun force() {
        inputRowList.force()
        if(writeCount > 0) {
            _observer?.onForcePartition()
            _observer?.onForce()
        }
        _tran.commit()
    }
    override fun close() {
        _writeLock?.close()
        // Rolls back only while the transaction is still Active, so a writer closed without a
        // successful commit is rolled back.
        if(_tran.state == TransactionState.Active){
            _tran.rollback()
        }
    }

    override val writeLockTime: Long
        get() = _lockTime

    override val transactionId: Long
        get() = _tran.version.id

}
