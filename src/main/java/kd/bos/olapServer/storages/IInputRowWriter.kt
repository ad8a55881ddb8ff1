package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * Transactional writer: force() commits, close() releases the lock and rolls back what was not
 * committed.
 */
interface IInputRowWriter : Closeable {
    val strategy: IAddOrUpdateStrategy<IMeasureValues>?

    /**
     * Returns true when a row was added.
     */
    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean

    fun add(key: IDimensionKeys, values: IMeasureValues)

    fun update(rowIndex: Long, values: IMeasureValues)

    /**
     * Writes straight into one partition, without strategy or observers (slave replay).
     */
    fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues)

    fun update(partionId: Int, rowIndex: Int, values: IMeasureValues)

    fun force()

    /**
     * Nanoseconds spent waiting for write locks.
     */
    val writeLockTime: Long

    val transactionId: Long
}
