package kd.bos.olapServer.replication

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer.security.StatusAccessStrategy
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

/**
 * The process-wide replication role (master, slave or none), its status and switch-over.
 */
object ReplicationManager {
    private var olap: OlapWorkspace? = null
    private var conf: ReplicationConf? = null
    private var context: ReplicationContext? = null
    private val _status = AtomicReference(ReplicationStatus.None)
    private var strategy: StatusAccessStrategy? = null
    private var _master: IReplicationMaster? = null
    private var _slave: IReplicationSlave? = null

    var logger = ReplicationLogger(null)
        private set

    @Volatile
    var enableMaster = false
        private set

    @Volatile
    var enableSlave = false
        private set

    val master: IReplicationMaster get() = _master!!

    val slave: IReplicationSlave get() = _slave!!

    @Volatile
    var switchThread: Thread? = null

    /**
     * Each change replaces the status strategy of the workspace.
     */
    var status: ReplicationStatus
        get() = _status.get()
        set(value) {
            _status.set(value)
            updateStrategy(value)
        }

    fun compareAndSetStatus(expect: ReplicationStatus, update: ReplicationStatus): Boolean {
        if (!_status.compareAndSet(expect, update)) return false
        updateStrategy(update)
        return true
    }

    @Synchronized
    private fun updateStrategy(value: ReplicationStatus) {
        val olap = this.olap ?: return
        strategy?.let { olap.accessStrategies.remove(it) }
        strategy = StatusAccessStrategy(value).also { olap.accessStrategies.add(it) }
    }

    /**
     * Reads the conf (default <root>/replication.json) and starts this node as master or slave. With
     * no default conf file the status stays None.
     */
    fun init(olap: OlapWorkspace, confPath: String?, context: ReplicationContext) {
        this.olap = olap
        this.context = context
        this.logger = ReplicationLogger(olap)
        val path = confPath ?: Paths.get(olap.rootPath, "replication.json").toString()
        if (confPath == null && !File(path).exists()) {
            status = ReplicationStatus.None
            return
        }
        val conf = ReplicationConf.read(path)
        this.conf = conf
        val asMaster = when (conf._node.role.lowercase()) {
            "master" -> true
            "slave" -> false
            // Neither a role nor a VIP: no replication; the conf only names the backup path.
            else -> if (conf._node.vip.isEmpty()) { status = ReplicationStatus.None; return } else isLocalAddress(conf._node.vip)
        }
        if (asMaster) startMaster() else startSlave()
    }

    /**
     * The status is Unavailable until the master has replayed its redo or the slave's stream is
     * agreed.
     */
    private fun startMaster() {
        status = ReplicationStatus.Unavailable
        val master = ReplicationMaster(conf!!, olap!!, context!!)
        _master = master
        try {
            master.start()
        } catch (e: Exception) {
            _master = null
            status = ReplicationStatus.Unavailable
            throw e
        }
        // Set after the replay in start(), so replayed DDL is not logged again.
        enableMaster = true
    }

    private fun startSlave() {
        status = ReplicationStatus.Unavailable
        val slave = ReplicationSlave(conf!!, olap!!, context!!)
        _slave = slave
        enableSlave = true
        try {
            slave.start()
        } catch (e: Exception) {
            enableSlave = false
            _slave = null
            status = ReplicationStatus.Unavailable
            throw e
        }
    }

    /**
     * Stops the node and forgets the workspace, so another server can init again.
     */
    fun close() {
        switchThread?.let { if (it !== Thread.currentThread()) it.join() }
        switchThread = null
        stopMaster()
        stopSlave()
        _master = null
        _slave = null
        _status.set(ReplicationStatus.None)
        strategy?.let { olap?.accessStrategies?.remove(it) }
        strategy = null
        olap = null
        conf = null
        logger = ReplicationLogger(null)
    }

    fun isDisable(cubeId: Int): Boolean = conf?._node?.disableCubes?.contains(cubeId) ?: false

    /**
     * Replays the redo from the control file's start to its end and waits until it is done.
     */
    fun replayRedo(cc: ControlConfig, redoPath: String) {
        if (cc.recoveryStartLSN >= cc.recoveryEndLSN) return
        val lsnContext = SlaveLSNContext(cc.recoveryStartLSN, cc.recoveryEndLSN)
        val coordinator = ReplayCoordinator(olap!!, lsnContext, redoPath, null)
        coordinator.start()
        while (!coordinator.isError && !(coordinator.isFinished.get() && lsnContext.nextReadPage >= cc.recoveryEndLSN)) {
            Thread.sleep(10)
        }
        coordinator.close()
        if (coordinator.isError) {
            throw RuntimeException("replay redo failed: ${cc.recoveryStartLSN} - ${cc.recoveryEndLSN}")
        }
    }

    /**
     * True when the conf's VIP is a local address. With no VIP the node keeps its role: true on a
     * master, false on a slave.
     */
    fun isVipHost(): Boolean {
        val vip = conf?._node?.vip ?: ""
        if (vip.isEmpty()) return enableMaster
        return isLocalAddress(vip)
    }

    private fun isLocalAddress(host: String): Boolean {
        return try {
            NetworkInterface.getByInetAddress(InetAddress.getByName(host)) != null
        } catch (e: Exception) {
            false
        }
    }

    fun canSwitch(): Boolean = olap?.isFree() ?: false

    fun switchToMaster() {
        stopSlave()
        startMaster()
    }

    fun switchToSlave() {
        stopMaster()
        startSlave()
    }

    private fun stopMaster() {
        if (enableMaster) {
            enableMaster = false
            _master?.close()
            _master = null
        }
    }

    private fun stopSlave() {
        if (enableSlave) {
            enableSlave = false
            _slave?.close()
            _slave = null
        }
    }

    /**
     * Backs up the whole server under the Backup status, then restores the status.
     */
    fun backupOlap(type: BackupType) {
        val conf = this.conf ?: ReplicationConf()
        val node: IReplicationNode? = if (enableMaster) master else if (enableSlave) slave else null
        val old = status
        status = ReplicationStatus.Backup
        try {
            if (node != null) {
                when (type) {
                    BackupType.Total -> node.totalBackup()
                    BackupType.Increment -> node.incrementBackup()
                }
            } else {
                // the backup path comes from the configuration that initReplication reads
                val recover = OlapBackupRecover(olap ?: throw Res.getRuntimeException(Res.ReplicationManagerException_4), conf)
                when (type) {
                    BackupType.Total -> recover.totalBackup(0L)
                    BackupType.Increment -> recover.incrementBackup(0L)
                }
            }
        } finally {
            compareAndSetStatus(ReplicationStatus.Backup, old)
        }
    }

    /**
     * Restores a whole-server backup; allowed only without replication.
     */
    fun recoveryOlap(backupPath: String) {
        val old = status
        status = ReplicationStatus.Recover
        try {
            OlapBackupRecover(olap ?: throw Res.getRuntimeException(Res.ReplicationManagerException_4), conf ?: ReplicationConf()).recovery(backupPath)
        } finally {
            status = old
        }
    }

    fun getBackupPath(): String = conf?._node?.backupPath ?: ""
}
