/*
 * Reads redo pages from a file in sequence and replays each record against an OLAP workspace,
 * running as its own thread until closed or until an error is flagged. Data records are appended
 * to the target cube's queue, and a pool job drains that queue while holding the cube's latch.
 * Multi-record metadata commands are buffered per cube id until complete; cube id 0 commands first
 * wait for all recorded jobs and then run here, while other ids are queued like data. Cubes whose
 * jobs finished are marked pending so that later records left in their queues get replayed by this
 * thread. Any failure sets a shared error flag that ends the main loop.
 */
package kd.bos.olapServer.replication

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.currentTime
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/**
 * Call start() to begin replay and close() to stop it; isFinished turns true when no further page
 * is available and after the thread exits.
 */
class ReplayCoordinator(
    private val olap: OlapWorkspace,
    lsnContext:SlaveLSNContext,
    path:String,
    private val delayTimeStat: TimeStatQueue?
)
    : Thread(ReplayCoordinator::class.java.name) {

    /**
     * Source of redo pages, built from the path and LSN context; closed when the loop ends.
     */
    private val redoFile = ReadedRedoFile(path, lsnContext)

    @Volatile
    private var enable: Boolean = true//若关闭该值，则不再扫描实时文件

    /**
     * Written by this thread and by pool jobs; the main loop stops at its next check once it is
     * true.
     */
    @Volatile
    private var _isError: Boolean = false
    val isError: Boolean get() = _isError

    /**
     * Partial metadata command bytes keyed by cube id; only this thread touches it, so a plain map
     * is used.
     */
    private val ddlCommands = HashMap<Int, ByteArrayOutputStream>()

    /**
     * Used as a set of cube ids: pool jobs add entries inside synchronized blocks, and this thread
     * iterates and removes them.
     */
    private val pendingCubes = ConcurrentHashMap<Int, Boolean>()

    /**
     * Latest job future per cube id; a newer job for the same cube replaces the older entry.
     */
    private val joinJobs = HashMap<Int, Future<Unit>>()

    /**是否完成重放*/
    val isFinished = AtomicBoolean()

    /**
     * Fixed size of four threads per processor with an unbounded queue; core threads may exit
     * after 5 seconds idle.
     */
    private val executor = ThreadPoolExecutor(
        availableProcessors * 4,
        availableProcessors * 4,
        5, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(),
        DefaultThreadFactory()
    ).apply {
        allowCoreThreadTimeOut(true)
    }

    override fun run() {
        var count = 0
        isFinished.set(false)
        try {

            // After close() clears enable, the loop continues while a multi-record command is
            // still incomplete, so its remaining records can be read.
            while ((enable || ddlCommands.size > 0) && !_isError){
                // At or below 5120, the error flag is set and replay stops before another page is
                // read.
                if (olap.checkExecuteByFreeSpace() <= 5120) {
                    _isError = true
                    break
                }
                if (redoFile.hasNext()) {
                    isFinished.set(false)
                    val page = redoFile.next()
                    // Records the LSN of the page just read into the optional delay statistics.
                    delayTimeStat?.setEnd(page.pageLSN)
                    while (page.hasNext()){
                        val record = page.next()
                        when (record.head.type) {
                            RedoType.METADATA -> dealDDLRecord(record)
                            RedoType.INSERT, RedoType.UPDATE -> dispatch(record)
                            RedoType.CubeRecover -> dealCubeRecoverRecord(record)
                        }
                        // Every 104,857,600 records (100 shl 20), pending cubes are drained, even
                        // if the file still has pages.
                        if(++count == dealPendingInterval){
                            dealPendingCubes()
                            count = 0
                        }
                    }
                } else {
                    dealPendingCubes()
                    count = 0
                    isFinished.set(true)
                }
                sleep(10)
            }

            // Final drain so that records queued behind finished jobs are replayed before exit.
            dealPendingCubes()
        }catch (ex:Throwable){
            _isError = true
            ReplicationManager.logger.apply {
                if (isErrorEnabled){
                    var message = "重做线程 异常退出。"
                    olapWorkspace?.apply {
                        healthReports.commit(HealthReport(
                            status.name + "-ReplicationError-" + currentTime
                            ,null,status.name +"-ReplicationError: " + message, HealthReportLevel.Error, PrivilegeType.None.code))
                    }
                    logger.error(message, ex)
                }
            }
            throw ex
        }finally {
            // Lets queued jobs finish, waiting up to 60 days, before the redo file is closed.
            executor.shutdown()
            executor.awaitTermination(60, TimeUnit.DAYS)
            redoFile.close()
            isFinished.set(true)
        }
    }

    /**
     * Checks that a cube exists and that its md5 matches the record; either failure sets the error
     * flag. A match has no other effect.
     */
    private fun dealCubeRecoverRecord(record: RedoRecord) {
        val cube = olap.tryGetByCubeId(record.head.cubeId)
        if (cube != null){
            if (!cube.md5.contentEquals(record.md5)){
                _isError = true
                ReplicationManager.logger.apply {
                    if (isErrorEnabled){
                        var message = Res.format(Res.ReplayCoordinatorException_3, record.head.cubeId, cube.metadata.name)
                        olapWorkspace?.apply {
                            healthReports.commit(HealthReport(
                                status.name + "-ReplicationError-" + currentTime
                                ,null,status.name +"-ReplicationError: " + message, HealthReportLevel.Error, PrivilegeType.None.code))
                        }
                        logger.error(message)
                    }
                }
            }
        }else{
            _isError = true
            ReplicationManager.logger.apply {
                if (isErrorEnabled){
                    var message = Res.format(Res.ReplayCoordinatorException_2, record.head.cubeId)
                    olapWorkspace?.apply {
                        healthReports.commit(HealthReport(
                            status.name + "-ReplicationError-" + currentTime
                            ,null,status.name +"-ReplicationError: " + message, HealthReportLevel.Error, PrivilegeType.None.code))
                    }
                    logger.error(message)
                }
            }
        }
    }

    /**
     * A DDL command may span several records, whose bytes are joined per cube id until the
     * end-of-command record.
     * Cube id 0 runs on this thread; other ids go through the cube's queue, keeping them in order
     * with that cube's data records.
     */
    private fun dealDDLRecord(record: RedoRecord) {
        val cubeDDL = ddlCommands[record.head.cubeId]
        if(cubeDDL == null){
            // No bytes are buffered for this id and the record ends the command, so the command
            // fits in this single record.
            if(record.isEofCommand){
                if(record.head.cubeId == 0)
                    execDDL(record.ddlCommand)
                else
                    dispatch(record)
            }else{
                // The first piece of a multi-record command starts a buffer for this cube id.
                ddlCommands[record.head.cubeId] = ByteArrayOutputStream().apply { write(record.ddlBytes) }
            }
        }else{
            cubeDDL.write(record.ddlBytes)

            if(record.isEofCommand){
                if(record.head.cubeId == 0){
                    execDDL(cubeDDL.toString(Charsets.UTF_8))
                }else{
                    // The joined bytes become one record, so the cube's queue receives a single
                    // complete command.
                    dispatch(reformLongDDLRecord(record, cubeDDL))
                }
                // Removing the buffer lets the next command for this cube id start fresh.
                ddlCommands.remove(record.head.cubeId)
            }
        }
    }

    /**
     * Rebuilds one METADATA record holding the joined command text, with its UTF-8 byte length in
     * the head.
     */
    private fun reformLongDDLRecord(record: RedoRecord, cubeDDL: ByteArrayOutputStream): RedoRecord {
        val bytes = cubeDDL.toByteArray()
        val ddlRecordHead = RedoRecordHead(
            RedoType.METADATA,
            bytes.size,
            record.head.cubeId,
            record.head.tid
        )
        // The head's cube id and tid are copied from the final record.
        return RedoRecord(
            ddlRecordHead,
            ByteBuffer.wrap(bytes)
        )
    }

    private fun dispatch(record: RedoRecord) {
        val cubeWorkspace = olap.getCubeWorkspaceByCubeId(record.head.cubeId)
        // Backpressure: while the cube's queue holds more than 4096 records, this thread keeps
        // running dealPendingCubes, which can drain marked cubes here; pool jobs may drain the
        // queue too.
        while (cubeWorkspace.replayRedo.recordQueue.size > maxRedoQueueSize){
            dealPendingCubes()
        }
        cubeWorkspace.replayRedo.recordQueue.add(record);

        // If another job holds the latch, the record stays queued for that job or a later
        // dealPendingCubes().
        if(cubeWorkspace.replayRedo.tryLatch()){
            // The job replays the cube's queue under the read side of its metadata lock.
            val job = submit {
                try{
                        val replayer = RedoReplayer(cubeWorkspace, olap)
                        cubeWorkspace.metadataLock.enterRead { replayer.executeJob(true) }
                }catch (e:Exception){
                    _isError = true
                    ReplicationManager.logger.apply {
                        if (isErrorEnabled){
                            var message = "重做子线程，cube: " + cubeWorkspace.metadata.name +'(' + cubeWorkspace.cubeId + ")， 异常退出。"
                            olapWorkspace?.apply {
                                healthReports.commit(HealthReport(
                                    status.name + "-ReplicationError-" + currentTime
                                    ,null,status.name +"-ReplicationError: " + message, HealthReportLevel.Error, PrivilegeType.None.code))
                            }
                            logger.error(message, e)
                        }
                    }
                    // The rethrown exception is stored in the future and surfaces when execDDL
                    // calls get on it.
                    throw e
                }
                finally {
                    // Marks the cube so records queued after this job drained its queue are
                    // replayed by dealPendingCubes().
                    synchronized(pendingCubes){
                        pendingCubes[record.head.cubeId] = true
                    }
                    cubeWorkspace.replayRedo.unLatch()
                }
            }
            // execDDL waits on these futures before running a cube id 0 command.
            joinJobs[record.head.cubeId] = job
        }
    }

    private fun execDDL(cmd: String) {
        // Waits for every recorded job so that earlier data is replayed before the command runs; a
        // failed job makes get throw, which propagates out of run.
        for (job in joinJobs.values){
            job.get()
        }
        joinJobs.clear()
        try{
            // Parses the command JSON into a MetadataCommandInfo and runs it against the
            // workspace.
            val info = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
            MetadataCommandExecutor(info,olap, null).run()
        }catch (e:Exception){
            ReplicationManager.logger.apply {
                if (isErrorEnabled){
                    var message = "olap 重做DDL redo日志出错, 命令为: $cmd"
                    olapWorkspace?.apply {
                        healthReports.commit(HealthReport(
                            status.name + "-ReplicationError-" + currentTime
                            ,null,status.name +"-ReplicationError: " + message, HealthReportLevel.Error, PrivilegeType.None.code))
                    }
                    logger.error(message,e)
                }
            }
            // Rethrowing ends the main loop through its catch block.
            throw e
        }
    }

    private fun dealPendingCubes() {
        // Keys added by pool jobs during this loop may or may not be visited, because the map is
        // concurrent.
        for (key in pendingCubes.keys){
            val cubeId = key
            val cubeWorkspace = olap.tryGetByCubeId(cubeId)
            // The cube no longer exists in the workspace, so its mark is dropped.
            if (cubeWorkspace == null){
                pendingCubes.remove(key)
            }else if(cubeWorkspace.replayRedo.tryLatch()){
                // An empty queue leaves the cube marked.
                if (cubeWorkspace.replayRedo.recordQueue.size > 0){
                    ReplicationManager.logger.apply { if(isInfoEnabled) logger.info("dealspecial cubeid " + cubeId + " redoqueue size:" +  cubeWorkspace.replayRedo.recordQueue.size) }
                    val replayer = RedoReplayer(cubeWorkspace, olap)
                    // Replays on this thread with executeJob(false) and without taking the
                    // metadata read lock.
                    replayer.executeJob(false)
                    pendingCubes.remove(key)
                }
                cubeWorkspace.replayRedo.unLatch()
            }
        }
    }

    /**
     * Resets enable so that a stop request made before start does not end the loop early.
     */
    override fun start() {
        enable = true
        super.start()
    }

    /**
     * Blocks until run returns, then shuts down the pool and closes the redo file.
     */
    fun close(){
        enable = false
        this.join()
        executor.shutdown()
        redoFile.close()
    }

    /**
     * Wraps the lambda in a Callable so the pool returns a typed Future.
     */
    fun <T> submit(task:()->T): Future<T> {
        return executor.submit(ReplayCallable(task))
    }

    private class ReplayCallable<V>(private val task:()->V): Callable<V> {
        override fun call(): V {
            return task()
        }
    }

    /**
     * Creates non-daemon, normal-priority threads named replayRedoThread-1, replayRedoThread-2 and
     * so on.
     */
    private class DefaultThreadFactory : ThreadFactory {

        private val group: ThreadGroup

        private val threadNumber = AtomicInteger(1)

        init {
            val s = System.getSecurityManager()
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the creating thread.
            group = if (s != null)
                s.threadGroup
            else
                currentThread().threadGroup
        }

        override fun newThread(r: Runnable): Thread {
            val t = Thread(group, r, "replayRedoThread-" + threadNumber.getAndIncrement(), 0)
            if (t.isDaemon)
                t.isDaemon = false
            if (t.priority != Thread.NORM_PRIORITY)
                t.priority = Thread.NORM_PRIORITY
            return t
        }
    }

    companion object {
        /**
         * 100 shl 20 = 104,857,600 records between forced drains; 4 shl 10 = 4096 is the per-cube
         * queue limit that triggers backpressure.
         */
        private const val dealPendingInterval = 100 shl 20
        private const val maxRedoQueueSize = 4 shl 10
    }
}
