/*
 * Acts as the OLAP server's single entry point: it builds one workspace from the metadata under
 * the root path and routes each client command for backup, recovery, query, write, compute,
 * functions and metadata to it. Cube commands share one pattern: resolve the cube workspace from
 * the session's cube name, check the access strategies, attach a fresh CommandContext to the
 * session and push it on OlapContext, then run the command under the read side of the cube's
 * metadata lock. Whole-server backup, recovery and master switching go through ReplicationManager,
 * whose state is shared by all callers. The remaining members are read-only lookups over metadata,
 * functions and replication status.
 */
package kd.bos.olapServer.server

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

import kd.bos.olapServer.backup.BackupCommandExecutor
import kd.bos.olapServer.backup.RecoveryCommandExecutor
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.function.FunctionCommandExecutor
import kd.bos.olapServer.function.FunctionDefine
import kd.bos.olapServer.function.FunctionInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.replication.BackupType
import kd.bos.olapServer.replication.BackupUtil
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.security.OlapActions
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.tools.Res

/**
 * The GC period is passed to startGC unchanged and only when startGC is true, so the default of -1
 * is never used unless a caller enables GC.
 */
class OlapServer(private val rootPath: String, startGC: Boolean = false, gcTimePeriod: Long = -1) : Closeable {

    /**
     * Metadata is read from rootPath once, at construction, and the same workspace object backs
     * every command and lookup.
     */
    internal val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(rootPath), rootPath).let {
        if (startGC) {
            it.startGC(gcTimePeriod)
        }
        it
    }

    val healthReports = OlapHealthReportContainer(olapWorkspace)

    /**
     * Checks the server-wide strategies first and then the cube's own; a null cube workspace skips
     * the second check, which the whole-server and recovery commands rely on.
     */
    private fun verify(cubeWorkspace : CubeWorkspace?, action:OlapActions){
        olapWorkspace.accessStrategies.verify(action)
        cubeWorkspace?.accessStrategies?.verify(action)
    }

    /**
     * The replication setup is stored in ReplicationManager, which the backup, recovery, switching
     * and status members below all read.
     */
    fun initReplication(confPath: String? = null, context: ReplicationContext) {
        ReplicationManager.init(olapWorkspace, confPath, context)
    }


    /**
     * The cube comes from the session, and the backup executor writes its result straight to the
     * caller's stream.
     */
    fun backup(backupCommandInfo: BackupCommandInfo, session: OlapSession, outputStream: OutputStream) {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, OlapActions.ActionCubeBackup)
        val executor = BackupCommandExecutor(backupCommandInfo, cubeWorkspace, outputStream, rootPath)
        executor.run()
    }

    /**
     * The cube name is taken from the command, not the session, and no cube workspace is looked
     * up, so only the server-wide strategies are checked.
     */
    fun recovery(command: RecoveryCommandInfo, session: OlapSession, webInputStream: InputStream) {
        val cubeName = command.cubeName
        verify(null, OlapActions.ActionCubeRecovery)
        val executor = RecoveryCommandExecutor(this.olapWorkspace, command, cubeName, rootPath, webInputStream)
        executor.run()
    }

    fun backupOlap(type: BackupType) {
        verify(null, OlapActions.ActionTotalBackup)
        ReplicationManager.backupOlap(type)
    }

    fun recoveryOlap(backupPath: String) {
        verify(null, OlapActions.ActionTotalRecovery)
        ReplicationManager.recoveryOlap(backupPath)
    }

    /**
     * Returns an empty list when no backup path is configured; otherwise the records are read from
     * that path on each access.
     */
    val backupRecords: List<String>
        get() {
            val backupPath = ReplicationManager.getBackupPath()
            return if (backupPath.isEmpty()) {
                emptyList()
            } else BackupUtil(backupPath, false).getBackupRecords()
        }

    fun query(selectCommand: SelectCommandInfo, session: OlapSession): String {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, OlapActions.ActionQuery)

        val context = CommandContext()
        session.context = context
        // The finally block ends the timing and pops the context even if the query throws, so
        // OlapContext is left as it was before the call.
        return try {
            OlapContext.push(context)
            // The read side of the metadata lock is held for the whole query, including building
            // the returned string.
            cubeWorkspace.metadataLock.enterRead { queryCommand(cubeWorkspace, this, selectCommand) }
        } finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * Streams results into outStream instead of returning them; setup and cleanup match the
     * string-returning query.
     */
    fun queryStream(selectCommand: SelectCommandInfo, session: OlapSession, outStream: OutputStream) {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, OlapActions.ActionQuery)

        val context = CommandContext()
        session.context = context
        try {
            OlapContext.push(context)
            cubeWorkspace.metadataLock.enterRead { queryStreamCommand(cubeWorkspace, this, selectCommand, outStream) }
        } finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * Each result row reaches the consumer as an array while the read lock is still held.
     */
    fun query(selectCommand: SelectCommandInfo, session: OlapSession, consumer: (Array<Any?>) -> Unit) {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, OlapActions.ActionQuery)

        val context = CommandContext()
        session.context = context
        try {
            OlapContext.push(context)
            cubeWorkspace.metadataLock.enterRead { queryConsumerCommand(cubeWorkspace, this, selectCommand, consumer) }
        } finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * An empty cube name leaves the workspace null, so the function runs against the server
     * workspace alone.
     */
    fun executeFunction(functionCommandInfo: FunctionCommandInfo, session: OlapSession): ImmutablePropertyBag {
        val cubeName = session.cubeName
        var workspace: CubeWorkspace? = null
        if (cubeName.isNotEmpty()) {
            workspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        }

        val executor = FunctionCommandExecutor(functionCommandInfo, this.olapWorkspace, workspace)
        return executor.execute()
    }

    /**
     * Rows are read from the reader inside the lock, so the reader must stay open until this call
     * returns.
     */
    fun write(saveInfo: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, OlapActions.ActionWrite)

        val context = CommandContext()
        session.context = context

        try {
            OlapContext.push(context)
            // Marks the context as waiting for the query lock before enterRead is called, so the
            // time spent waiting for the lock is recorded under that state.
            context.setTimeState(CommandExecuteState.waitingQueryLock)
            cubeWorkspace.metadataLock.enterRead { writeCommand(context, cubeWorkspace, saveInfo, reader) }
        } finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * Same flow as the reader-based write, but rows come from an iterator of value arrays.
     */
    fun write(saveInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any?>>, session: OlapSession) {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, OlapActions.ActionWrite)

        val context = CommandContext()
        session.context = context

        try {
            OlapContext.push(context)
            context.setTimeState(CommandExecuteState.waitingQueryLock)
            cubeWorkspace.metadataLock.enterRead { writeIteratorCommand(context, cubeWorkspace, saveInfo, dataValuesList) }
        } finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * Runs a compute command under the cube's read lock with the same context setup as the
     * queries.
     */
    fun computing(computingCommand: ComputingCommandInfo, session: OlapSession) {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, OlapActions.ActionCompute)

        val context = CommandContext()
        session.context = context

        try {
            OlapContext.push(context)
            cubeWorkspace.metadataLock.enterRead {computeCommand(cubeWorkspace, this, computingCommand)}
        } finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * Gathers the shared steps of the cube commands: resolve, verify, attach and push the context,
     * run the action, then end and pop the context in finally; the action receives both the
     * workspace and the context.
     */
    private inline fun <R> executeCommand(session: OlapSession, actionCode:OlapActions, action: (CubeWorkspace, CommandContext)->R): R {
        val cubeName = session.cubeName
        val cubeWorkspace = this.olapWorkspace.getCubeWorkspace(cubeName)
        verify(cubeWorkspace, actionCode)
        val context = CommandContext()
        session.context = context
        try {
            OlapContext.push(context)
            return action(cubeWorkspace, context)
        }
        finally {
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * Uses tryGet, so a cube that does not exist yet still passes through verify, with only the
     * server-wide check applied.
     */
    fun updateMetadata(metadataCommand: MetadataCommandInfo, session: OlapSession) {
        val cubeName = session.cubeName
        verify(this.olapWorkspace.tryGet(cubeName), OlapActions.ActionMetadataUpdate)

        val context = CommandContext()
        session.context = context
        // The executor receives the server workspace and the cube name rather than a cube
        // workspace.
        val executor = MetadataCommandExecutor(metadataCommand, this.olapWorkspace, cubeName, context)
        executor.run()
        context.setEndState()
    }

    fun getPlugins(): PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext> {
        return this.olapWorkspace.plugins
    }

    /**
     * Replication is closed before the workspace it was initialised with.
     */
    override fun close() {
        ReplicationManager.close()
        this.olapWorkspace.close()
    }

    /**
     * Turns this slave into the master when no command is running.
     */
    fun switchToMaster() {
        // The checks run in order: an active master is rejected first, then a server that is not a
        // slave, then a slave that reports it cannot switch yet.
        when {
            ReplicationManager.enableMaster -> throw Res.getRuntimeException(Res.ReplicationManagerException_2)
            !ReplicationManager.enableSlave -> throw Res.getRuntimeException(Res.ReplicationManagerException_1)
            !ReplicationManager.canSwitch() -> throw Res.getRuntimeException(Res.ReplicationMasterException_2)
        }
        ReplicationManager.switchToMaster()
    }

    val replicationStatus: ReplicationStatus get() = ReplicationManager.status

    /**
     * A master's info takes precedence over a slave's; each result is copied into a new map, and
     * an empty map is returned when neither role is enabled.
     */
    val replicationDisplayInfo: HashMap<String, Any?>
        get() {
            return when {
                ReplicationManager.enableMaster -> {
                    HashMap<String, Any?>(ReplicationManager.master.getDisplayInfo())
                }
                ReplicationManager.enableSlave -> {
                    HashMap<String, Any?>(ReplicationManager.slave.getDisplayInfo())
                }
                else -> HashMap<String, Any?>()
            }
        }

    fun getCubes(): List<String> {
        return this.olapWorkspace.metadata.cubes.map{it.name}
    }

    fun getCubeMetadata(cubeName: String): String {
        val workspace = this.olapWorkspace.tryGet(cubeName)
        // Returns an empty string rather than null when the cube is not found.
        return workspace?.metadata?.toJsonV1() ?: ""
    }

    fun getMembers(cubeName:String, dimName:String): Sequence<Map<String, String>> {
        val workspace = this.olapWorkspace.tryGet(cubeName)
        // Yields an empty sequence when either the cube or the dimension is missing; otherwise
        // each member becomes a one-entry map under the key "name", built lazily as the sequence
        // is read.
        return workspace?.metadata?.dimensions?.get(dimName)?.members?.asSequence()?.map { mapOf("name" to it.name) } ?: sequenceOf()
    }

    /**
     * Uses getCubeWorkspace rather than tryGet, so unlike the lookups above there is no empty
     * fallback for an unknown cube.
     */
    fun getRowCount(cubeName: String) = this.olapWorkspace.getCubeWorkspace(cubeName).rowCount

    fun getTransactionVersion(cubeName: String) = this.olapWorkspace.getTransactionVersion(cubeName)

    fun getCubeProperties(cubeName: String): Map<String, String> {
        val properties = HashMap<String, String>()
        // The name is put first, so a cube property with the key "name" overwrites it; for
        // example, a cube "A" with property name=B returns name=B.
        properties["name"] = cubeName
        // An unknown cube yields a map holding only the name entry.
        this.olapWorkspace.metadata.cubes.tryGet(cubeName)?.let {
            it.properties.forEach {
                properties[it.key] = it.value
            }
        }
        return properties
    }

    fun getFunctionInfo(name: String): FunctionInfo = this.olapWorkspace.functions.getFunctionInfo(name)

    fun getFunctionDefines(): Iterable<FunctionDefine> {
        return this.olapWorkspace.functions.getFunctionDefines()
    }

    /**
     * Delegates the free-space check to the workspace; no command state is touched here.
     */
    fun checkExecuteByFreeSpace() {
        olapWorkspace.checkExecuteByFreeSpace()
    }
}
