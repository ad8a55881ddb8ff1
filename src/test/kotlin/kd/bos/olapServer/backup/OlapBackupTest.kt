/*
 * Tests total and incremental backups of a server and their recovery into a new root. Each server
 * is handed a conf file and a shared ReplicationContext through initReplication before it may back
 * up. Data goes in through TestCubes, backupOlap writes it out, and a later server lists
 * backupRecords from the same backup path and restores one with recoveryOlap. The comparison is on
 * each cube's id together with its query text. That way a match proves both the ids and the rows
 * came back. Backing up before initReplication fails, and so does recovering a second time into
 * the same root.
 */
package kd.bos.olapServer.backup

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.TestCubes.assertRes
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.replication.BackupType
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OlapBackupTest {
    private val context = ReplicationContext(ByteArray(16), 0)

    /**
     * Pairs each cube's id with its full query text, for Sales then Plan. Comparing these lists
     * checks that ids, which depend on create and drop order, survive along with the rows.
     */
    private fun state(server: OlapServer) = listOf("Sales", "Plan").map { server.olapWorkspace.metadata.cubes.get(it).id to TestCubes.query(server, it) }

    @Test
    fun backsUpTheWholeServerWithoutReplicationAndRecoversItIntoAFreshRoot() {
        // The backup folder sits in its own fresh root, apart from every server's data root, so
        // all three servers read the same backups.
        val backupPath = File(TestCubes.newRoot(), "backups").path
        // a conf with neither role nor VIP configures no replication, only the backup path
        val conf = File(TestCubes.newRoot(), "olap.json").apply { writeText("""{"node":{"backupPath":"$backupPath"}}""") }.path
        // This root is only opened after the first server closes, so the recovery target starts
        // empty.
        val root = TestCubes.newRoot()
        val expected: List<Pair<Int, String>>
        val record: String
        OlapServer(TestCubes.newRoot()).use { server ->
            server.initReplication(conf, context)
            TestCubes.createSalesCube(server, "Sales")
            // Creating and then dropping Gone uses up an id, so Plan does not take the next free
            // one; state() checks that this gap is restored.
            TestCubes.metadata(server, MetadataTypes.Cube, "Gone", CommandTypes.create)
            TestCubes.metadata(server, MetadataTypes.Cube, "Gone", CommandTypes.drop)
            TestCubes.createSalesCube(server, "Plan")
            TestCubes.write(server, "Sales", arrayOf(1, "E01", "P1"), arrayOf(2, "E02", "P2"))
            TestCubes.write(server, "Plan", arrayOf(7, "E02", "P1"))
            server.backupOlap(BackupType.Total)
            // single() also asserts that one total backup produced exactly one record.
            record = server.backupRecords.single()
            expected = state(server)
            println("$record: ${File(backupPath, record).list()!!.sorted()}")
        }
        assertTrue(record.startsWith("T_"))
        OlapServer(root).use { server ->
            assertRes(Res.ReplicationManagerException_4) { server.backupOlap(BackupType.Total) }
            server.initReplication(conf, context)
            // A server that has never written a backup still lists the record, read from the
            // shared backup path.
            assertEquals(listOf(record), server.backupRecords)
            server.recoveryOlap(record)
            assertEquals(expected, state(server))
            // Recovery into a root that already holds the recovered cubes is refused.
            assertRes(Res.OlapWorkspaceException_2) { server.recoveryOlap(record) }
        }
        OlapServer(root).use { server ->
            // the cube ids (3 after the dropped 2) and rows are on disk
            assertEquals(expected, state(server))
            server.initReplication(conf, context)
            // An unknown record name gives BackupUtilExcetion_4 formatted with that name.
            assertRes(String.format(Res.BackupUtilExcetion_4, "T_0")) { server.recoveryOlap("T_0") }
        }
    }

    @Test
    fun anIncrementOnAMasterIsReplayedAfterItsTotal() {
        val backupPath = File(TestCubes.newRoot(), "backups").path
        val root = TestCubes.newRoot()
        // Binding port 0 on loopback and closing at once yields a free port for the master's
        // bindPort.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val conf = File("$root-master.json").apply { writeText("""{"node":{"serverID":1,"redoPath":"$root-redo","role":"master","backupPath":"$backupPath"},
            "master":{"bindPort":$port},"slave":{"host":"127.0.0.1","port":1}}""") }.path
        val expected: String
        OlapServer(root).use { server ->
            server.initReplication(conf, context)
            TestCubes.createSalesCube(server)
            TestCubes.write(server, "Sales", arrayOf(1, "E01", "P1"), arrayOf(2, "E02", "P2"))
            server.backupOlap(BackupType.Total)
            TestCubes.write(server, "Sales", arrayOf(3, "E01", "P2"), arrayOf(4, "E01", "P1"))
            // The increment holds rows 3 and 4, written after the total.
            server.backupOlap(BackupType.Increment)
            expected = TestCubes.query(server, "Sales")
        }
        // The restoring server gets a conf with only a backup path, so it takes no replication
        // role.
        val plain = File(TestCubes.newRoot(), "olap.json").apply { writeText("""{"node":{"backupPath":"$backupPath"}}""") }.path
        OlapServer(TestCubes.newRoot()).use { server ->
            server.initReplication(plain, context)
            val records = server.backupRecords
            // Records come back with the total first and the increment second.
            assertEquals(listOf("T_", "I_"), records.map { it.take(2) })
            // Recovering only the increment must yield all four rows, so the total before it is
            // applied too.
            server.recoveryOlap(records[1])
            assertEquals(expected, TestCubes.query(server, "Sales"))
        }
    }
}
