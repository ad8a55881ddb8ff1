package kd.bos.olapServer.storages

import java.io.Closeable
import java.nio.file.Paths
import java.security.MessageDigest

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.CubePartition
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.replication.CubeReplayRedo
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.QuerySession
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.transactions.TransactionManager

/**
 * One opened cube folder: its metadata, transactions and stored rows, in one basic workspace or
 * one workspace per partition (in sub-folders named by the partition key).
 */
class CubeWorkspace(private val cubeDataPath: String, val cubeId: Int) : Closeable {
    val metadataStorage: IMetadataDatabase = IMetadataDatabase.readFrom(cubeDataPath)
    @Volatile private var _metadata: Cube = readMetadata()
    val metadata: Cube
        get() = _metadata

    val metadataLock = CubeMetadataLock()
    val accessStrategies = AccessStrategyCollection()
    val transactionManager = TransactionManager(cubeDataPath)
    val plugins = PluginCollection<Any, CubeWorkspacePluginContext>(CubeWorkspacePluginContext(this))
    val inputRowWriterCreating = EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>()
    private val _replayRedo = lazy { CubeReplayRedo() }
    val replayRedo: CubeReplayRedo
        get() = _replayRedo.value

    /**
     * The basic workspace, or the partitions in position order.
     */
    @Volatile var subWorkspaces: List<AbstractCubeWorkspace> = openSubWorkspaces(_metadata)
        private set

    val rowCount: Long
        get() = subWorkspaces.sumOf { it.rowCount }

    /**
     * Digest of the metadata and the row count, so master and slave agree after the same recovery.
     */
    val md5: ByteArray
        get() {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(metadata.toJsonV1().toByteArray(Charsets.UTF_8))
            digest.update(rowCount.toString().toByteArray(Charsets.UTF_8))
            return digest.digest()
        }

    private fun readMetadata(): Cube {
        return metadataStorage.createWriterContext().use { it.cubeBuilder.build() }
    }

    private fun openSubWorkspaces(cube: Cube): List<AbstractCubeWorkspace> {
        val items = cube.partition.items
        if (items.isEmpty()) {
            return listOf(BasicCubeWorkspace(cube, cubeDataPath))
        }
        val dims = cube.dimensions
        val subCube = Cube(cube.name, cube.properties, DimensionCollection(dims.take(dims.count - cube.partition.dimensions.size)),
                cube.measures, CubePartition(emptyList()), cube.aggShieldRules)
        val list = ArrayList<AbstractCubeWorkspace>(items.size)
        try {
            for (item in items) {
                list.add(PartitionCubeWorkspace(subCube, Paths.get(cubeDataPath, item.key).toString(), item))
            }
        } catch (ex: Throwable) {
            list.forEach { it.close() }
            throw ex
        }
        return list
    }

    /**
     * Begins a transaction and returns the writer that holds it; the transaction is rolled back
     * if the writer cannot be built.
     */
    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?): IInputRowWriter {
        val tran = transactionManager.beginTransaction()
        try {
            val subs = subWorkspaces
            val basic = subs.singleOrNull() as? BasicCubeWorkspace
            return if (basic != null) BasicInputRowWriter(this, basic, tran, strategy, basic.dataLock)
            else PartitionInputRowWriter(this, tran, strategy, Array(subs.size) { subs[it] as PartitionCubeWorkspace })
        } catch (ex: Throwable) {
            tran.rollback()
            throw ex
        }
    }

    /**
     * The session holds the read lock of every data folder until closed.
     */
    fun createQuerySession(query: Query, isInternal: Boolean): IQuerySession {
        return QuerySession(this, query)
    }

    /**
     * Reloads the metadata and reopens the data, waiting for running commands.
     */
    fun onMetadataUpdated() {
        metadataLock.enterWrite {
            subWorkspaces.forEach { it.close() }
            val cube = readMetadata()
            _metadata = cube
            subWorkspaces = openSubWorkspaces(cube)
        }
    }

    /**
     * Frees pooled read views that stayed idle too long.
     */
    fun gc() {
        subWorkspaces.forEach { it.gc() }
    }

    override fun close() {
        try {
            subWorkspaces.forEach { it.close() }
            plugins.close()
        } finally {
            metadataStorage.close()
        }
    }
}
