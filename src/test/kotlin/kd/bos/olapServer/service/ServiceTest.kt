/*
 * Checks the guards and services around an OlapServer. Health reports block writes by privilege,
 * and the replication status limits which commands may run. Workspace plugins are created, fed
 * events and closed, and the background collector frees idle pooled resources. Some tests change
 * global state (ReplicationManager.status, OlapWorkspace.GcTimePeriod,
 * ObjectPool.resourceTimeout); only the collector test restores its values, in finally.
 */
package kd.bos.olapServer.service

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.storages.ICubeDataObserver
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.storages.pools.ObjectPool
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServiceTest {
    /**
     * Runs action, requires a RuntimeException and returns its message for comparison.
     */
    private fun refused(action: () -> Unit) = assertThrows<RuntimeException> { action() }.message

    @Test
    fun healthReportBlocksWritesButNotQueriesUntilSolved() = OlapServer(TestCubes.newRoot() + "/not/yet").use { server ->
        // the root is created on open; this disk has room: the reading is in MB and raises no report
        server.checkExecuteByFreeSpace()
        // The reading is above 5 * 1024 MB, that is more than 5 GB, and no report may be pending.
        assertTrue(server.olapWorkspace.checkExecuteByFreeSpace() > 5 * 1024 && server.healthReports.none())
        TestCubes.createSalesCube(server)
        TestCubes.write(server, "Sales", arrayOf(1, "E01", "P1"))
        val message = Res.format(Res.OlapWorkspaceException_3, 1)
        // The report's mask, Write or Compute, names the privileges it blocks. Reads are not in
        // it, so the query below still runs.
        server.olapWorkspace.healthReports.commit(HealthReport("Out-Of-Disk-Space", null, message, HealthReportLevel.Error,
            PrivilegeType.Write.code or PrivilegeType.Compute.code))
        assertEquals(listOf("Out-Of-Disk-Space"), server.healthReports.map { it.id })
        // The refused write fails with the report's message, and its row is not stored.
        assertEquals(message, refused { TestCubes.write(server, "Sales", arrayOf(2, "E02", "P2")) })
        assertTrue(TestCubes.query(server, "Sales").endsWith("[[\"E01\",\"P1\",1]]}"))

        // Solving the report by its id lifts the block, so the same write now succeeds.
        server.olapWorkspace.healthReports.solveById("Out-Of-Disk-Space")
        TestCubes.write(server, "Sales", arrayOf(2, "E02", "P2"))
        assertTrue(TestCubes.query(server, "Sales").endsWith("[[\"E01\",\"P1\",1],[\"E02\",\"P2\",2]]}"))
    }

    @Test
    fun replicationStatusRefusesWhatItForbidsAndSwitchNeedsASlave() = OlapServer(TestCubes.newRoot()).use { server ->
        TestCubes.createSalesCube(server)
        // Before initReplication, switching to master is refused.
        assertEquals(Res.ReplicationManagerException_1, refused { server.switchToMaster() })
        // Initialized with no conf file; the context only supplies a digest.
        server.initReplication(null, ReplicationContext(MessageDigest.getInstance("MD5").digest(byteArrayOf()), 0))
        // The status is set on ReplicationManager itself, not on this server. As Slave, writes are
        // refused while queries still run.
        ReplicationManager.status = ReplicationStatus.Slave
        assertEquals(Res.format(Res.StatusAccessStrategyException_1, "Slave"), refused { TestCubes.write(server, "Sales", arrayOf(1, "E01", "P1")) })
        TestCubes.query(server, "Sales")
        ReplicationManager.status = ReplicationStatus.Master
        TestCubes.write(server, "Sales", arrayOf(1, "E01", "P1"))
        // As Master, the recovery command is refused with the Master message.
        assertEquals(Res.format(Res.StatusAccessStrategyException_1, "Master"), refused { server.recoveryOlap("none") })
    }

    /**
     * Records the names of the cubes loaded and the number of rows added, from the events a plugin
     * receives.
     */
    class CountingPlugin(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin() {
        val loaded = ArrayList<String>()
        var added = 0
        var closed = false

        init {
            // Every cube load registers a handler for that cube's input row writers. Each writer
            // gets an observer whose onAdded counts new rows, while updates and forces are
            // ignored.
            context.olapWorkspace.cubeWorkspaceLoading.add { _, e ->
                loaded.add(e.context.cubeWorkspace.metadata.name)
                e.context.cubeWorkspace.inputRowWriterCreating.add { _, w ->
                    w.registerObserver(object : ICubeDataObserver {
                        override fun onAdded(key: IDimensionKeys, value: IMeasureValues) { added++ }
                        override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {}
                        override fun onForcePartition() {}
                        override fun onForce() {}
                    })
                }
            }
        }

        override fun close() { closed = true }
    }

    @Test
    fun pluginIsCreatedOnceSeesCubeLoadingAndWritesAndClosesWithTheServer() {
        val server = OlapServer(TestCubes.newRoot())
        var created = 0
        // getOrCreate keyed by "counter" calls its factory only for a new key. The second call
        // returns the first instance and leaves created at 1.
        val plugin = server.getPlugins().getOrCreate("counter") { created++; CountingPlugin(it) }
        assertSame(plugin, server.getPlugins().getOrCreate("counter") { created++; CountingPlugin(it) })
        TestCubes.createSalesCube(server)
        TestCubes.write(server, "Sales", arrayOf(1, "E01", "P1"), arrayOf(2, "E02", "P1"))
        // Creating Sales raised the loading event once, and both written rows reached onAdded.
        assertEquals(listOf("Sales") to 2, plugin.loaded to plugin.added)
        server.close()
        // Closing the server closes the plugin.
        assertEquals(1 to true, created to plugin.closed)
    }

    @Test
    fun gcReleasesPooledResourcesOnceIdlePastTheTimeout() {
        // The globals are saved so finally can restore them for later tests.
        val period = OlapWorkspace.GcTimePeriod
        val timeout = ObjectPool.resourceTimeout
        // The collector period is set both globally and through the constructor argument.
        OlapWorkspace.GcTimePeriod = 1
        try {
            OlapServer(TestCubes.newRoot(), startGC = true, gcTimePeriod = 1).use { server ->
                TestCubes.createSalesCube(server)
                TestCubes.write(server, "Sales", arrayOf(1, "E01", "P1"), arrayOf(2, "E02", "P2"))
                // a computation keeps its factor rows in temp buffers and gives them back when done
                server.computing(ComputingCommandInfo("Period", "Amount", mapOf("Entity" to listOf("E02")), mutableListOf(FelLambdaExpression("P2", "v('P1') * 2"))), OlapSession("Sales"))
                // the backup reads the key lists of each dimension and hands them back to the cube's pool
                server.backup(BackupCommandInfo(), OlapSession("Sales"), ByteArrayOutputStream())
                // The pool of the cube's first sub-workspace and the workspace temp pool should
                // now hold the resources handed back above.
                val pool = server.olapWorkspace.getCubeWorkspace("Sales").subWorkspaces[0].resourcePool
                val temp = server.olapWorkspace.tempPool
                // 1.5 s spans several 1 s collector periods but stays within the unchanged
                // resourceTimeout.
                Thread.sleep(1500)
                val list = pool.take("Entity:2")
                assertNotNull(list, "a resource idle for less than the timeout stays pooled")
                // Both resources are put back, so the pools hold them again before the timeout
                // drops to 0.
                pool.put("Entity:2", list!!)
                temp.put(ByteBufferResourcePool.BufferSize, temp.take(ByteBufferResourcePool.BufferSize)!!)
                ObjectPool.resourceTimeout = 0
                // With a zero timeout, the collector passes during the 2.5 s sleep must free both.
                Thread.sleep(2500)
                assertNull(pool.take("Entity:2"))
                assertNull(temp.take(ByteBufferResourcePool.BufferSize))
            }
        } finally {
            OlapWorkspace.GcTimePeriod = period
            ObjectPool.resourceTimeout = timeout
        }
    }
}
