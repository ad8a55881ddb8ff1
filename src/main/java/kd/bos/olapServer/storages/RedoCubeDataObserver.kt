/*
 * Records cube writes in a local redo log. Transaction, cube, partition and row details are read
 * from the writer's context at each callback. Inserts log the key within the partition, and
 * updates log the row index while skipping values that are all undefined. A partition force merges
 * the log, and a full force calls flushSyncSlaves.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.allValuesIsUndefined
import kd.bos.olapServer.replication.LocalRedo

class RedoCubeDataObserver(private var localRedo: LocalRedo, private val ctx: ICubeDataObserverContext) : ICubeDataObserver {

    private val cubeId: Int
        get() = ctx.cubeId
    private val partitionId: Int
        get() = ctx.partitionId
    private val tid: Long
        get() = ctx.tid

    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        localRedo.addInsertRecord(ctx.tid, ctx.cubeId, ctx.partitionId, ctx.keyInPartition, value)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        if (!value.allValuesIsUndefined())
            localRedo.addUpdateRecord(ctx.tid, ctx.cubeId, ctx.partitionId, ctx.index, value)
    }

    override fun onForcePartition() {
        localRedo.forceMerge()
    }

    override fun onForce() {
        localRedo.flushSyncSlaves()
    }
}
