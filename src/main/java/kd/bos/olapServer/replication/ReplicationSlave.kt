/*
 * Runs replication on a standby node. A RedoReceiver takes redo pages from the master into a
 * shared SlaveLSNContext, and a ReplayCoordinator replays redo from redoPath against the
 * workspace. The context's nextWritePage tracks received pages and nextReadPage tracks replayed
 * ones; both are restored from lsn.control on construction and saved back on close. start launches
 * the receiver and begins replay only if the receiver is still alive. A total backup pauses replay
 * and restarts it even if the backup throws.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * 从服务状态的复制管理类
 */
class ReplicationSlave : IReplicationSlave {

    private val controlFileName: String
    private var controlConfig: ControlConfig
    private val slaveContext: SlaveLSNContext
    private val delayTimeStat: TimeStatQueue?
    private val receiver: RedoReceiver
    private var coordinator: ReplayCoordinator? = null

    private val conf: ReplicationConf
    private val olap: OlapWorkspace

    constructor(conf: ReplicationConf, olap: OlapWorkspace, context: ReplicationContext) {
        this.conf = conf
        this.olap = olap

        this.controlFileName = Paths.get(this.olap.rootPath, "lsn.control").toString()
        this.controlConfig = if (File(controlFileName).exists()) {
            ControlConfig.readControlConfig(controlFileName)
        } else {
            ControlConfig(0,0)
        }
        // recoveryStartLSN restores the replay position and recoveryEndLSN the receive position.
        slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
        delayTimeStat = if (this.conf._node.enableStat) TimeStatQueue(slaveContext.nextWritePage) else null
        this.receiver = RedoReceiver(this.conf, slaveContext, context, delayTimeStat)

        //注册olap插件
        this.olap.plugins.getOrCreate<OlapReplicationMasterPlugin>(OlapReplicationMasterPlugin.olapReplicationPluginKey) {
            OlapReplicationMasterPlugin(it)
        }
    }

    //总备份
    override fun totalBackup() {
        //停掉redo重做
        stopReplay()
        try {
            val worker = OlapBackupRecover(olap, conf)
            // With replay stopped, nextReadPage is a fixed point that matches the workspace
            // contents being copied.
            worker.totalBackup(slaveContext.nextReadPage)
        } finally {
            //恢复重做
            startReplay()
        }
    }

    //增量备份
    override fun incrementBackup() {
        val worker = OlapBackupRecover(olap, conf)
        // Replay keeps running here, so the backup is tagged with the receive position instead.
        worker.incrementBackup(slaveContext.nextWritePage)
    }

    private fun startReplay() {
        // A new coordinator is built on every start; the field then holds only the latest one.
        coordinator = ReplayCoordinator(olap, slaveContext, conf._node.redoPath, delayTimeStat)
        coordinator?.start()
    }

    private fun stopReplay() {
        // Before replay has started this does nothing; the field is not cleared, so a later call
        // closes the same instance again.
        coordinator?.close()
        if (ReplicationManager.logger.isInfoEnabled) {
            ReplicationManager.logger.logger.info("关闭${coordinator?.javaClass?.simpleName}成功")
        }
    }

    override fun start() {
        try {
            receiver.start()
        } catch (ex: Exception) {
            close()
            throw ex
        }
        // When the receiver did not stay alive, replay is not started and start returns quietly.
        if (!receiver.isAlive) {
            return
        }

        startReplay()
    }

    override fun close() {
        stopReplay()
        receiver.close()
        if (ReplicationManager.logger.isInfoEnabled) {
            ReplicationManager.logger.logger.info("关闭${receiver.javaClass.simpleName}成功")
        }
        // The replay position is saved as the start LSN and the receive position as the end LSN,
        // matching how the constructor reads them back.
        ControlConfig(slaveContext.nextReadPage, slaveContext.nextWritePage).save(controlFileName)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        val recvedLsn = LSNUtil.prePageLSN(slaveContext.nextWritePage)
        // nextReadPage is the next page to replay, so the page before it is the last replayed
        // page.
        val replayPage = LSNUtil.prePageLSN(slaveContext.nextReadPage)
        val timeStat = delayTimeStat?.getTimeStat()

        val map = HashMap<String, Any>()
        map["recvedLsn"] = Pair("已接收页LSN", recvedLsn)
        map["replyPage"] = Pair("当前重做页LSN", replayPage)
        map["timeStat"] = Pair("Redo重做延迟跟踪曲线", timeStat)
        return map
    }
}
