package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Runs one metadata command: a cube create, or a change to an existing cube.
 */
class MetadataCommandExecutor private constructor(private val info: MetadataCommandInfo, private val olap: OlapWorkspace,
                                                  private val cubeName: String?, private val cubeWorkspace: CubeWorkspace?,
                                                  private val context: CommandContext) {
    constructor(info: MetadataCommandInfo, olap: OlapWorkspace, cubeWorkspace: CubeWorkspace?, context: CommandContext = CommandContext()) :
            this(info, olap, null, cubeWorkspace, context)

    constructor(info: MetadataCommandInfo, olap: OlapWorkspace, cubeName: String, context: CommandContext) :
            this(info, olap, cubeName, null, context)

    fun run() {
        if (info.metadataType == MetadataTypes.Cube && info.action == CommandTypes.create) {
            CubeCreateMetadataCommand(info, olap, context).execute()
            return
        }
        // A cube command names its cube; the others act on the session's cube.
        val workspace = cubeWorkspace
            ?: olap.getCubeWorkspace(if (info.metadataType == MetadataTypes.Cube || cubeName.isNullOrEmpty()) info.name else cubeName)
        val tid = workspace.transactionManager.lastCommittedTransactionId
        // Queries and writes hold the read side, so the change waits for them.
        workspace.metadataLock.enterWrite {
            when (info.metadataType) {
                MetadataTypes.Cube -> CubeMetadataCommand(info, olap, workspace, context).execute()
                MetadataTypes.Dimension -> DimensionMetadataCommand(info, olap, workspace).execute()
                MetadataTypes.Measure -> MeasureMetadataCommand(info, olap, workspace).execute()
                MetadataTypes.Member -> MemberMetadataCommand(info, olap, workspace).execute()
                MetadataTypes.AggShieldRule -> AggShieldRuleMetadataCommand(info, olap, workspace).execute()
            }
        }
        // Replicas replay the change in the cube's queue, after the rows written before it.
        if (ReplicationManager.enableMaster) {
            val redo = LocalRedo(ReplicationManager.master)
            redo.addDDLRecord(tid, workspace.cubeId, info.toString())
            redo.flushSyncSlaves()
        }
    }
}
