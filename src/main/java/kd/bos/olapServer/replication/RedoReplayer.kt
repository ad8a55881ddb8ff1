package kd.bos.olapServer.replication

import java.util.concurrent.TimeUnit
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper

/**
 * Drains a cube's replay queue. INSERT and UPDATE go through the partition overloads of one writer
 * per master transaction (tid), committed when the tid changes and at the end; the transaction id
 * follows the master's tid. Cube METADATA runs through the metadata executor. With loop it waits
 * briefly for more records before it ends.
 */
class RedoReplayer(private val cube: CubeWorkspace, private val olap: OlapWorkspace) {
    private var writer: IInputRowWriter? = null
    private var tid = 0L

    fun executeJob(loop: Boolean) {
        val queue = cube.replayRedo.recordQueue
        try {
            while (true) {
                val record = queue.poll() ?: (if (loop) queue.poll(waitMs, TimeUnit.MILLISECONDS) else null) ?: break
                if (record.head.tid != tid) {
                    commit()
                    tid = record.head.tid
                }
                when (record.head.type) {
                    RedoType.INSERT -> {
                        val row = InputRow(cube.metadata)
                        record.getRow(row)
                        getWriter().add(record.getPartitionId(), row.keys, row.values)
                    }
                    RedoType.UPDATE -> {
                        val row = InputRow(cube.metadata)
                        record.getMeasures(row)
                        getWriter().update(record.getPartitionId(), record.getRowIndex(), row.values)
                    }
                    RedoType.METADATA -> {
                        commit()
                        val info = JsonHelper.mapper.readValue(record.ddlCommand, MetadataCommandInfo::class.java)
                        MetadataCommandExecutor(info, olap, cube).run()
                    }
                    RedoType.CubeRecover -> {}
                }
            }
            commit()
        } finally {
            writer?.close()
            writer = null
        }
    }

    private fun getWriter(): IInputRowWriter {
        return writer ?: run {
            if (tid > 0 && cube.transactionManager.lastCommittedTransactionId != tid - 1) {
                cube.transactionManager.updateVersion(tid - 1)
            }
            cube.createWriter(null).also { writer = it }
        }
    }

    private fun commit() {
        val current = writer ?: return
        writer = null
        current.use { it.force() }
    }

    companion object {
        private const val waitMs = 10L
    }
}
