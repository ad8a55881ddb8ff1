/*
 * Holds the server-wide state for one root directory: the current metadata snapshot, a map from
 * upper-cased cube name to a lazily opened CubeWorkspace, health reports, locks, plugins and a
 * temporary buffer pool. A cube is only registered as a Lazy entry; it is opened, checked against
 * its stored name and announced through cubeWorkspaceLoading on first access through
 * getCubeWorkspace, tryGet or backupOlap. Metadata changes go through updateMetadata,
 * reloadOlapMetadata or recoveryOlap, which re-read metadata from disk inside the lock manager's
 * write lock and then add, alter or remove map entries. A single-thread scheduler started by
 * startGC calls gc on opened cubes and the temp pool, and close stops it, closes opened cubes in
 * parallel and moves the state to closed.
 */
package kd.bos.olapServer.storages

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.ClosedFileSystemException
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kd.bos.olapServer.backup.CubeBackup
import kd.bos.olapServer.backup.CubeRecovery
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.function.FunctionManager
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.IdGenerator
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportContainer
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.storages.pools.ObjectPool
import kd.bos.olapServer.tools.Res
import kotlin.concurrent.thread

/**
 * 封装一个服务器实例
 */
class OlapWorkspace(olapMetadata : OlapMetadata, val rootPath : String)  {
    /**
     * Keys are cube names upper-cased; values are Lazy so a cube's files are opened only when
     * first requested, and isInitialized tells which cubes are open.
     */
    private val _workspaces: ConcurrentHashMap<String, Lazy<CubeWorkspace>>
    private val _idGenerator : IdGenerator
    /**
     * Replaced as a whole by reBuildMetadata and recoveryOlap; volatile so other threads see the
     * newest snapshot without a lock.
     */
    @Volatile private var olapMetadata: OlapMetadata
    val metadata : OlapMetadata
        get() = olapMetadata

    val accessStrategies : AccessStrategyCollection
    val healthReports : HealthReportContainer
    val lockManager : OlapLockManager
    // 0: initializing, 1: running, 4: closing, 5: closed
    @Volatile private var _state : Int
    private val pluginContext : OlapWorkspacePluginContext
    val plugins : PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>
    val functions : FunctionManager
    val cubeWorkspaceLoading : EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>
    /**
     * Created only on first read of tempPool, so gc and close touch it only when isInitialized is
     * true.
     */
    private val _tempPool : Lazy<ByteBufferResourcePool>
    val tempPool : ByteBufferResourcePool
        get() = _tempPool.value

    private val gcPool : ScheduledExecutorService
    /**
     * Set in gc's finally block, so it advances after every run, including one that threw.
     */
    private var _lastGcNanoTime : Long = 0
    /**
     * Seconds between scheduled runs; startGC overwrites it and gc uses it for the half-period
     * skip.
     */
    private var _gcTimePeriod : Long = GcTimePeriod
    val collecting : EventHandlerList<OlapWorkspacePluginContext, EventArgs>
    private val _stateLock : ReentrantReadWriteLock

    /**
     * Order matters: the map and lock manager must exist before buildOlapWorkspaces registers
     * cubes, and mkdirs makes the root exist for IdGenerator and cube paths below it.
     */
    init {
        File(rootPath).mkdirs()
        this.olapMetadata = olapMetadata
        _workspaces = ConcurrentHashMap(this.olapMetadata.cubes.count)
        _idGenerator = IdGenerator(rootPath)
        accessStrategies = AccessStrategyCollection()
        healthReports = HealthReportContainer(accessStrategies)
        lockManager = OlapLockManager()
        _state = 0
        // Registers one Lazy per cube; no cube files are opened here.
        buildOlapWorkspaces(this.olapMetadata)
        lockManager.markIsFormal(this.olapMetadata.cubes)
        _state = 1
        pluginContext = OlapWorkspacePluginContext(this)
        plugins = PluginCollection(pluginContext)
        functions = FunctionManager.createDefault()
        cubeWorkspaceLoading = EventHandlerList()
        _tempPool = lazy { ByteBufferResourcePool() }
        gcPool = Executors.newScheduledThreadPool(1)
        collecting = EventHandlerList()
        _stateLock = ReentrantReadWriteLock()
    }

    fun assignNextId() : Int{
        return _idGenerator.assignNextId()
    }

    /**
     * Registers cubes that are missing from the map without opening them, then drops and closes
     * the map entries for cubes that are no longer in the metadata.
     */
    private fun buildOlapWorkspaces(newMetadata : OlapMetadata) {
        for (cube in newMetadata.cubes) {
            val cubeId = cube.id
            // Existing entries are kept as they are, so an already opened cube is not reopened.
            if (!_workspaces.containsKey(cube.name.uppercase())) {
                putWorkspace(cubeId, cube.name)
            }
        }
        val removedCubes = ArrayList<String>()
        for (cubeName in _workspaces.keys()) {
            if (!newMetadata.cubes.contains(cubeName))
            {
                removedCubes.add(cubeName)
            }
        }
        // Only opened cubes need closing; an unopened Lazy is simply dropped.
        removedCubes.forEach{ _workspaces.remove(it)?.let { w -> if (w.isInitialized()) w.value.close() } }
    }

    private fun putWorkspace(cubeId : Int, cubeName : String) {
        // putIfAbsent keeps the first entry if the name is registered twice, and SYNCHRONIZED
        // makes concurrent first reads open the cube once; if the initializer throws, the Lazy
        // stays uninitialized and the next read tries again.
        _workspaces.putIfAbsent(cubeName.uppercase(), lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val cubeDataPath = Paths.get(rootPath, cubeName).toString()
            val workspace = CubeWorkspace(cubeDataPath, cubeId)
            // The directory name must equal the stored metadata name exactly, including case; on
            // mismatch the opened workspace is closed and the exception reaches whoever read the
            // Lazy.
            if (cubeName != workspace.metadata.name) {
                workspace.close()
                throw IllegalArgumentException("cubeName:$cubeName, but metadata.Name:${workspace.metadata.name}")
            }
            // Handlers see each cube once, right after it opens and before it is handed to the
            // caller.
            onCubeWorkspaceLoading(CubeWorkspaceEventArgs(workspace.plugins.context))
            workspace
        })
    }

    private fun onCubeWorkspaceLoading(e : CubeWorkspaceEventArgs) {
        this.cubeWorkspaceLoading.invoke(this.pluginContext, e)
    }

    /**
     * Looks up case-insensitively and opens the cube on first use; an unknown name throws the
     * OlapWorkspaceException_1 resource error.
     */
    fun getCubeWorkspace(cubeName: String) : CubeWorkspace {
        checkState()
        val lazy = _workspaces[cubeName.uppercase()]
        if (lazy != null) {
            return lazy.value
        }
        throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)
    }

    /**
     * Lists only cubes already opened, without forcing any Lazy.
     */
    internal fun getLoadedWorkspaces() : List<CubeWorkspace> {
        return _workspaces.values.mapNotNull { if(it.isInitialized()) it.value else null }
    }

    /**
     * Unlike getCubeWorkspace, returns null for an unknown name, but still opens a known cube.
     */
    fun tryGet(cubeName: String) : CubeWorkspace?{
        checkState()
        return _workspaces[cubeName.uppercase()]?.value
    }

    /**
     * Resolves the id through the current snapshot; an id with no name gives null, and the state
     * check happens inside tryGet.
     */
    fun tryGetByCubeId(cubeId : Int) : CubeWorkspace? {
        val name = this.metadata.cubes.tryGetCubeNameById(cubeId)
        return if (name != null) this.tryGet(name) else null
    }

    fun getCubeWorkspaceByCubeId(cubeId : Int) : CubeWorkspace {
        return this.getCubeWorkspace(this.metadata.cubes.getCubeNameById(cubeId))
    }

    /**
     * True when no opened cube has a holder on its metadataLock; unopened cubes count as free.
     */
    fun isFree() : Boolean {
        for(entry in _workspaces.entries){
            val (_, v) = entry
            if (v.isInitialized() && v.value.metadataLock.hasHolder()) {
                return false
            }
        }
        return true
    }

    /**
     * Never opens a cube: an unknown or unopened cube reports 0, otherwise the last committed
     * transaction id.
     */
    fun getTransactionVersion(cubeName : String) : Long {
        val lazyWorkspace = _workspaces[cubeName.uppercase()]
        return if (lazyWorkspace != null && lazyWorkspace.isInitialized()) lazyWorkspace.value.transactionManager.lastCommittedTransactionId else 0
    }

    fun contains(cubeName: String) : Boolean {
        return _workspaces.containsKey(cubeName.uppercase())
    }

    /**
     * Any state but running, including closing (4) and closed (5), makes callers fail with
     * ClosedFileSystemException.
     */
    private fun checkState() {
        if (_state != 1){
            throw ClosedFileSystemException()
        }
    }

    /**
     * The workspace is taken only if already opened, so alter and drop never open a cube just to
     * change it; with a null name create does nothing.
     */
    fun updateMetadata(action : CommandTypes, updateCubeName : String?) {
        checkState()
        val currentWorkspaces = _workspaces
        var workspace : CubeWorkspace? = null
        val cubeNameUpperCase = updateCubeName?.uppercase()
        if (cubeNameUpperCase != null) {
            val lazyObj = currentWorkspaces[cubeNameUpperCase]
            if (lazyObj != null && lazyObj.isInitialized()) {
                workspace = lazyObj.value
            }
        }
        when {
            action == CommandTypes.create -> {
                if (updateCubeName != null) {
                    // Metadata is re-read first so the new cube's id can be found by name before
                    // the entry is registered.
                    this.reBuildMetadata()
                    val cubeId = this.olapMetadata.cubes.get(updateCubeName).id
                    putWorkspace(cubeId, updateCubeName)
                }
            }
            action == CommandTypes.alter -> {
                if (workspace != null && cubeNameUpperCase != null){
                    workspace.onMetadataUpdated()
                }
            }
            action == CommandTypes.drop -> {
                // The cube is closed before metadata is re-read and before its entry leaves the
                // map.
                workspace?.close()
                this.reBuildMetadata()
                _workspaces.remove(cubeNameUpperCase)
            }
            action == CommandTypes.repair -> {
                // Re-reads metadata, then reconciles the whole map: missing cubes are added and
                // dropped ones closed.
                val newMetadata = this.reBuildMetadata()
                this.buildOlapWorkspaces(newMetadata)
            }
        }
    }

    fun reloadOlapMetadata() {
        checkState()
        this.reBuildMetadata()
    }

    /**
     * 重新生成元数据
     */
    private fun reBuildMetadata() : OlapMetadata {
        // Reading from disk, markIsFormal and publishing the snapshot all happen inside
        // enterWrite; the snapshot is returned for repair.
        return lockManager.enterWrite {
            val newMetadata = OlapMetadataBuilder.readFrom(rootPath).build()
            lockManager.markIsFormal(newMetadata.cubes)
            olapMetadata = newMetadata
            newMetadata
        }
    }

    /**
     * A negative argument means GcTimePeriod and 0 disables collection; e.g. startGC(30) runs gc
     * every 30 seconds, first after 30. Returns false when not running or the period is 0.
     */
    fun startGC(gcTimePeriod: Long = -1L) : Boolean {
        val currentGcTimePeriod = if(gcTimePeriod < 0) OlapWorkspace.GcTimePeriod else gcTimePeriod
        if (_state == 1 && currentGcTimePeriod > 0) {
            _gcTimePeriod = currentGcTimePeriod
            gcPool.scheduleAtFixedRate(this::gc, currentGcTimePeriod, currentGcTimePeriod, TimeUnit.SECONDS)
            return true
        }
        return false
    }

    private fun gc() {
        // Scheduled runs that fire once closing has begun return at once.
        if (_state != 1){
            return
        }
        // Skips a run that comes less than half the scheduled period after the previous one; with
        // the default GcTimePeriod 70 that is 35 seconds.
        if (System.nanoTime() - _lastGcNanoTime < _gcTimePeriod * 1000000000L / 2) {
            return
        }
        // Opened cubes collect first, then the temp pool, then collecting handlers; an exception
        // ends that run and is printed rather than rethrown.
        try {
            _workspaces.forEach{
                val (_, v) = it
                if (v.isInitialized()) {
                    val workspace = v.value
                    workspace.gc()
                }
            }
            if (_tempPool.isInitialized()) {
                _tempPool.value.gc()
            }
            collecting.invoke(pluginContext, EventArgs.Default)
        } catch (ex: java.lang.Exception){
            println(ex)
        } finally {
            _lastGcNanoTime = System.nanoTime()
        }
    }

    /**
     * Writes one file per map entry, named from the cube's metadata name plus .backup; reading
     * value opens any unopened cube. Cancellation is checked before each cube, not during one, and
     * a failure is rethrown with the map key prefixed.
     */
    fun backupOlap(backupPath: String) {
        val continueToken = CancellableToken.continueToken
        for ((cubeName, cubeWorkSpace) in _workspaces.entries) {
            if (continueToken.canContinue()) {
                try {
                    val metaCubeName = cubeWorkSpace.value.metadata.name
                    val backupFile = File(Paths.get(backupPath, "$metaCubeName.backup").toString())
                    FileOutputStream(backupFile).use { outputStream ->
                        CubeBackup(cubeWorkSpace.value, outputStream, rootPath).use { cubeBackup -> cubeBackup.backup() }
                    }
                } catch (ex: Exception) {
                    throw RuntimeException("$cubeName ${ex.message}", ex)
                }
            }
        }
    }

    /**
     * Allowed only when no cube is registered; otherwise throws the OlapWorkspaceException_2
     * resource error.
     */
    fun recoveryOlap(backupPath: String) {
        if (_workspaces.size != 0) {
            throw Res.getRuntimeException(Res.OlapWorkspaceException_2)
        }
        val files = File(backupPath).listFiles { _, name -> name.endsWith(".backup") }
        // listFiles returns null for a missing or unreadable directory, and then nothing is
        // restored or rebuilt.
        if(files != null){
            for (child in files) {
                // The cube name is the file name without .backup, e.g. SALES.backup gives SALES.
                DataInputStream(FileInputStream(child)).use { stream ->
                    val cubeName = child.name.substring(0, child.name.length - ".backup".length)
                    CubeRecovery(this, cubeName, rootPath, stream).recovery()
                }
            }
            // Runs under the write lock and marks the new metadata formal, as reBuildMetadata does.
            lockManager.enterWrite {
                val newBuilder = OlapMetadataBuilder.readFrom(backupPath)
                val builder = OlapMetadataBuilder.readFrom(rootPath)
                // The root metadata keeps its other settings but takes the cube list read from the
                // backup directory, and is saved before the snapshot is built.
                builder.cubes.clear()
                builder.cubes.addAll(newBuilder.cubes)
                builder.save()
                val newOlapMetadata =  builder.build()
                // Opened cubes are closed and the map emptied so every recovered cube gets a fresh
                // Lazy entry.
                getLoadedWorkspaces().forEach { it.close() }
                _workspaces.clear()
                buildOlapWorkspaces(newOlapMetadata)
                lockManager.markIsFormal(newOlapMetadata.cubes)
                olapMetadata = newOlapMetadata
            }
        }
    }

    /**
     * Only a call made while running does the work; the state is checked again under the write
     * lock so two concurrent callers cannot both proceed.
     */
    fun close() {
        if (_state != 1) {
            return
        }
        val stateLock = _stateLock
        val readLock = stateLock.readLock()
        // A thread holding read locks cannot take the write lock, so its read holds are released
        // here and restored in finally; if it already holds the write lock, reentrancy lets it
        // proceed without releasing.
        val readCount = if (stateLock.writeHoldCount != 0) 0 else stateLock.readHoldCount
            repeat(readCount) { readLock.unlock() }
        val lock = stateLock.writeLock()
        lock.lock()
        try{
            if (_state == 1) {
                _state = 4
                gcPool.shutdown()
                // A collection in progress finishes before the cubes close.
                gcPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                var ex: Exception? = null
                val threads = ArrayList<Thread>()
                for ((_, v) in _workspaces.entries) {
                    if (v.isInitialized()) {
                        // One thread per opened cube closes them in parallel; all are joined
                        // before the temp pool and plugins close.
                        val thread = thread {
                            try {
                                v.value.close()
                            } catch (e: Exception) {
                                ex = e
                            }
                        }
                        threads.add(thread)
                    }
                }
                threads.forEach{it.join()}
                if (_tempPool.isInitialized()) {
                    _tempPool.value.close()
                }
                plugins.close()
                _state = 5
                // If several cubes failed, one of their exceptions is rethrown after the state is
                // already 5.
                ex?.let { throw it }
            }
        } finally {
            repeat(readCount) { readLock.lock() }
            lock.unlock()
        }
    }

    /**
     * Time in milliseconds and free megabytes of the last disk check, or null before the first.
     */
    private var lastGetSpacePair: Pair<Long, Long>? = null

    /**
     * Returns free megabytes on the root's volume, re-measured after 120 seconds when under 50 GB
     * free, else after 1200. Up to 2 GB commits an error report with every privilege bit except
     * Read and SingleCubeBackup; above that up to 5 GB commits it with Compute, TotalRecovery,
     * TotalBackup and SingleCubeRecovery.
     */
    fun checkExecuteByFreeSpace() : Long {
        var last = lastGetSpacePair
        val currentTime = System.currentTimeMillis()
        if (last == null ||
            (last.second < 50 * 1024 && currentTime - last.first > 120 * 1000) ||
            (last.second >= 50 * 1024 && currentTime - last.first > 1200 * 1000)) {
            // Bytes are integer-divided to whole megabytes, e.g. 5,368,709,120 bytes give 5120 MB,
            // still in the low range.
            val freeSpace = freeSpaceFile.freeSpace / (1024 * 1024)
            val reportId = "Out-Of-Disk-Space"
            if (freeSpace in 0L..2 * 1024L) {
                val report = HealthReport(reportId, null,
                    Res.format(Res.OlapWorkspaceException_3, freeSpace / 1024), HealthReportLevel.Error,
                    (PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code).inv())
                healthReports.commit(report)
            } else if (freeSpace in 2 * 1024L + 1..5 * 1024L) {
                // The message shows whole gigabytes, e.g. 3000 MB free reports 3000 / 1024 = 2.
                val report = HealthReport(reportId, null,
                    Res.format(Res.OlapWorkspaceException_3, freeSpace / 1024), HealthReportLevel.Error,
                    PrivilegeType.Compute.code or PrivilegeType.TotalRecovery.code
                            or PrivilegeType.TotalBackup.code or PrivilegeType.SingleCubeRecovery.code)
                healthReports.commit(report)
            } else {
                last = lastGetSpacePair
                // The report is cleared only when the previous reading was low, so a good reading
                // does not call solveById every time.
                if (last != null && last.second <= 5 * 1024) {
                    healthReports.solveById(reportId)
                }
            }
            last = Pair(currentTime, freeSpace)
            lastGetSpacePair = last
        }
        // Non-null here: either it was already set or it was just assigned.
        return last!!.second
    }

    private val freeSpaceFile  by lazy { File(rootPath) }

    companion object {
        /**
         * Default period in seconds, ten more than ObjectPool.resourceTimeout; mutable and read by
         * startGC when no period is passed.
         */
        var GcTimePeriod : Long = ObjectPool.resourceTimeout + 10L
    }
}
