package kd.bos.olapServer.replication

import java.nio.ByteBuffer

interface IReplicationNode {
    fun start()
    fun close()
    fun totalBackup()
    fun incrementBackup()
    fun getDisplayInfo(): HashMap<String, Any>
}

interface IReplicationMaster : IReplicationNode {
    /**
     * Merges the records in local[0, position) into the open page; returns its LSN, or -1 if busy.
     */
    fun tryMerge(local: ByteBuffer): Long

    fun syncSlaves(syncPoint: Long)

    fun checkCanTotalBackup()
}

interface IReplicationSlave : IReplicationNode
