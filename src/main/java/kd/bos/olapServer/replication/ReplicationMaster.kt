/*
 * Runs replication on the primary node. Each redo page that the RedoBuffer passes to its callback
 * is first sent to slaves through RedoSender and, when disk writing is enabled, then appended to a
 * WritedRedoFile. A MasterLSNContext is shared by the buffer, sender, file and stats; it tracks
 * the current page, the next page to write and the last LSN a slave acknowledged. The recovery end
 * LSN is loaded from lsn.control on construction, and close saves nextWritePage back to that file.
 * start must run before any page is flushed with disk writing on, because the callback
 * dereferences the file that start opens.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Paths

import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.currentTime

/**
 * 主服务状态的复制管理类
 */
class ReplicationMaster : IReplicationMaster {

    private val controlFileName: String
    private var controlConfig: ControlConfig
    private val masterLSNContext: MasterLSNContext
    private val ackTimeStat: TimeStatQueue?
    private val redoSender: RedoSender
    private val redoBuffer: RedoBuffer
    private var file: WritedRedoFile? = null

    private val conf: ReplicationConf
    private val olap: OlapWorkspace

    constructor(conf: ReplicationConf, olap: OlapWorkspace, context: ReplicationContext) {
        this.conf = conf
        this.olap = olap
        // The control file sits in the workspace root; if it is missing, both recovery LSNs start
        // at 0.
        this.controlFileName = Paths.get(this.olap.rootPath, "lsn.control").toString()
        this.controlConfig = if (File(controlFileName).exists()) {
            ControlConfig.readControlConfig(controlFileName)
        } else {
            ControlConfig(0, 0)
        }

        masterLSNContext = MasterLSNContext(controlConfig.recoveryEndLSN)
        // Round-trip timing is collected only when enableStat is set, starting from the current
        // page.
        ackTimeStat = if (this.conf._node.enableStat) TimeStatQueue(masterLSNContext.currentPage) else null
        this.redoSender = RedoSender(this.conf, masterLSNContext, context, this.ackTimeStat)
        // Send happens before the disk write, so slaves may receive a page before it is on local
        // disk.
        this.redoBuffer = RedoBuffer(masterLSNContext) {
            redoSender.sync(it)
            if (conf._master.enableWriteDisk) {
                // The non-null assertion throws if a page is flushed before start has created the
                // file.
                file!!.writePage(it)
                // nextWritePage advances one page only after a successful write, so writePage
                // always targets the LSN the context currently holds.
                masterLSNContext.nextWritePage = LSNUtil.nextPageLSN(masterLSNContext.nextWritePage)
            }
        }
        //注册olap插件
        this.olap.plugins.getOrCreate<OlapReplicationMasterPlugin>(OlapReplicationMasterPlugin.olapReplicationPluginKey) {
            OlapReplicationMasterPlugin(it)
        }
    }

    override fun tryMerge(local: ByteBuffer): Long {
        return redoBuffer.tryMerge(local)
    }

    //1、强制同步redo信息
    //2、等待回复成功
    override fun syncSlaves(syncPoint: Long) {
        redoBuffer.forceSync(syncPoint)
        // The loop polls every 10 ms and gives up after the 1001st sleep, which is roughly 10
        // seconds of waiting after forceSync.
        val maxCount = 1000
        var count = 0
        while (masterLSNContext.lastACKLSN < syncPoint) {
            Thread.sleep(10)
            count++
            if (count > maxCount) {
                val logger = ReplicationManager.logger
                if (logger.isWarnEnabled) {
                    val message = "slave ACK返回超时,masterLSNContext.lastACKLSN=${masterLSNContext.lastACKLSN}, syncPoint= $syncPoint"
                    val workspace = logger.olapWorkspace
                    if (workspace != null) {
                        // The current time keeps each report id distinct across repeated timeouts.
                        val reportId = "${logger.status.name}-ReplicationWarn-$currentTime"
                        val report = HealthReport(reportId, null, "${logger.status.name}-ReplicationWarn: $message",
                                HealthReportLevel.Warning, PrivilegeType.None.code)
                        workspace.healthReports.commit(report)
                    }
                    logger.logger.warn(message)
                }
                // The exception is thrown even when warn logging is disabled; only the report and
                // the log line depend on isWarnEnabled.
                throw Res.getRuntimeException(Res.ReplicationMasterException_1)
            }
        }
    }

    override fun start() {
        try {
            // The redo file is opened before replay so that a bad redo directory fails here and
            // triggers the cleanup below.
            file = if (conf._master.enableWriteDisk) {
                WritedRedoFile(conf._node.redoPath, masterLSNContext, conf._node.redoKeepSegments)
            } else {
                null
            }

            //回放校验点到当前redo日志尾部的日志
            ReplicationManager.replayRedo(controlConfig, conf._node.redoPath)
        } catch (ex: Exception) {
            // close also saves lsn.control, so a failed start still records nextWritePage.
            close()
            throw ex
        }

        // The status becomes Master only after replay succeeded, and before the sender starts
        // shipping pages.
        ReplicationManager.status = ReplicationStatus.Master
        redoSender.start()
    }

    //总备份需检查数据库是否可以备份
    override fun checkCanTotalBackup() {
        // The workspace must report free on all 300 checks taken 10 ms apart, so about 3 seconds
        // of continuous idleness; a single busy check aborts.
        var tryTime = 300
        while (tryTime > 0) {
            if (!olap.isFree()) {
                throw Res.getRuntimeException(Res.ReplicationMasterException_2)
            }
            tryTime--
            Thread.sleep(10)
        }
    }

    //总备份
    override fun totalBackup() {
        checkCanTotalBackup()
        val worker = OlapBackupRecover(olap, conf)
        // The backup is tagged with the page currently being edited.
        worker.totalBackup(masterLSNContext.currentPage)
    }

    //增量备份
    override fun incrementBackup() {
        val worker = OlapBackupRecover(olap, conf)
        worker.incrementBackup(masterLSNContext.currentPage)
    }

    override fun close() {
        redoBuffer.close()
        redoSender.close()
        if (ReplicationManager.logger.isInfoEnabled) {
            ReplicationManager.logger.logger.info("关闭${redoSender.javaClass.simpleName}成功")
        }
        file?.close()
        // Start and end LSN are both set to nextWritePage, so the next construction resumes at the
        // first unwritten page.
        ControlConfig(masterLSNContext.nextWritePage, masterLSNContext.nextWritePage).save(controlFileName)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        val editPage = masterLSNContext.currentPage
        // nextWritePage is the first unwritten page, so the page before it is the last one on
        // disk.
        val writedLsn = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
        val ackedLsn = masterLSNContext.lastACKLSN
        val readySlaves = redoSender.readySlaves
        val timeStat = ackTimeStat?.getTimeStat()

        // Each value is a pair of a display label and its value.
        val map = HashMap<String, Any>()
        map["editPage"] = Pair("当前编辑页LSN", editPage)
        map["writedLsn"] = Pair("已写盘页LSN", writedLsn)
        map["ackedLsn"] = Pair("Slave已确认接收LSN", ackedLsn)
        map["slaveNum"] = Pair("已接入Slave结点", readySlaves)
        map["timeStat"] = Pair("RTT传输延迟跟踪曲线", timeStat)
        return map
    }
}
