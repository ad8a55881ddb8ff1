/*
 * Runs replication between a master and its slaves on loopback, each node reading a JSON conf
 * written beside its root. One test plays two sync slaves by writing protocol frames by hand. The
 * other two tests pair an in-process OlapServer with a node started through OlapServerMainKt's
 * main in a child JVM, and watch the child's merged log and the in-process replicationStatus.
 * waitFor polls for up to 20 seconds for each expected state.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A master in this JVM and a node started through the server's `main` in a second JVM, on loopback. */
class ReplicationTest {
    /**
     * The cluster name is hashed with MD5 into the digest that the context carries. A peer built
     * from a different name is refused, as the last test expects.
     */
    private fun context(cluster: String = "pair") =
        ReplicationContext(MessageDigest.getInstance("MD5").digest(cluster.toByteArray()), 0)

    /**
     * Binds port 0 so the OS picks a free loopback port, then closes the socket and returns that
     * port number.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    private val masterRoot = TestCubes.newRoot()
    private val slaveRoot = TestCubes.newRoot()
    /**
     * Roots and ports are instance fields, and JUnit 5 creates a new instance for each test
     * method, so every test gets its own.
     */
    private val masterPort = freePort()
    private val slavePort = freePort()

    /** The conf of the node on [root]: "slave" names the peer at [peerPort]. */
    private fun conf(root: String, id: Int, role: String, bindPort: Int, peerPort: Int, cluster: String = "pair", syn: String = "${3 - id}"): String {
        val file = File("$root-$role.json")
        file.writeText("""{"node":{"serverID":$id,"redoPath":"${File("$root-redo").path}","role":"$role","cluster":"$cluster"},
            "master":{"bindPort":$bindPort,"synSlavesID":[$syn]},"slave":{"host":"127.0.0.1","port":$peerPort}}""")
        return file.path
    }

    /**
     * Launches the same java binary with the same classpath, so the child runs the code under
     * test; stdout and stderr go together into log.
     */
    private fun startNode(root: String, conf: String, log: File): Process =
        ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "kd.bos.olapServer.server.OlapServerMainKt", root, conf).redirectErrorStream(true).redirectOutput(log).start()

    /**
     * Checks done every 50 ms and fails with an IllegalStateException naming what once 20 seconds
     * have passed.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** A sync slave [id] that agrees its stream at LSN 0 by hand, then resets its data connection; returns its control socket. */
    private fun droppedSyncSlave(id: Byte): Socket {
        // Each frame starts with its own total length, then the signal code. CONTROL_CONNECT is 1
        // + 1 + 1 id + 16 digest + 4 = 23 bytes, DATA_CONNECT is 3, and START_STREAM is 1 + 1 + an
        // 8-byte LSN = 10.
        val control = Socket("127.0.0.1", masterPort)
        val data = Socket("127.0.0.1", masterPort)
        for ((socket, frame) in listOf(control to ByteBuffer.allocate(23).put(23).put(SignalType.CONTROL_CONNECT.code).put(id).put(context().configMd5).putInt(0),
                data to ByteBuffer.allocate(3).put(3).put(SignalType.DATA_CONNECT.code).put(id),
                control to ByteBuffer.allocate(10).put(10).put(SignalType.START_STREAM.code).putLong(0))) {
            socket.getOutputStream().write(frame.array())
            // Every reply, even the one to the data-connect frame, is read from the control socket
            // as 3 bytes whose second byte is the signal code.
            assertEquals(SignalType.AGREE.code, control.getInputStream().readNBytes(3)[1])
        }
        // A linger time of 0 makes close reset the data connection instead of closing it
        // gracefully.
        data.setSoLinger(true, 0)
        data.close()
        return control
    }

    @Test
    fun masterWritesAndLogsEveryPageWhenSyncSlavesDrop() {
        OlapServer(masterRoot).use {
            // Both 2 and 3 are named as sync slaves, and both connect and then drop their data
            // link before any write.
            it.initReplication(conf(masterRoot, 1, "master", masterPort, slavePort, syn = "2,3"), context())
            val controls = listOf(droppedSyncSlave(2), droppedSyncSlave(3))
            TestCubes.createSalesCube(it)
            TestCubes.write(it, "Sales", arrayOf(10, "E01", "P1"))
            // The control sockets stay open through the writes and are closed before the server.
            controls.forEach { c -> c.close() }
        }
        // The redo log must read without error from LSN 0 to the recovery end recorded in
        // lsn.control, covering every page written while both sync slaves were gone.
        val end = ControlConfig.readControlConfig("$masterRoot/lsn.control").recoveryEndLSN
        ReadedRedoFile("$masterRoot-redo", SlaveLSNContext(0, end)).use { while (it.hasNext()) it.next() }
    }

    @Test
    fun slaveNodeReceivesAndReplaysCreateMetadataAndWrites() {
        val log = File("$slaveRoot.log")
        val expected: String
        val master = OlapServer(masterRoot)
        master.initReplication(conf(masterRoot, 1, "master", masterPort, slavePort), context())
        val slave = startNode(slaveRoot, conf(slaveRoot, 2, "slave", slavePort, masterPort), log)
        try {
            // Waits until the second part of slaveNum mentions slave2.
            waitFor("the slave") { (master.replicationDisplayInfo["slaveNum"] as Pair<*, *>).second.toString().contains("slave2") }
            assertEquals(ReplicationStatus.Master, master.replicationStatus)
            TestCubes.createSalesCube(master)
            TestCubes.write(master, "Sales", arrayOf(10, "E01", "P1"), arrayOf(20, "E02", "P2"))
            TestCubes.metadata(master, MetadataTypes.Member, "E03", CommandTypes.create, mapOf("dimension" to "Entity"), "Sales")
            TestCubes.write(master, "Sales", arrayOf(5, "E01", "P1"), arrayOf(7, "E03", "P2"))
            // Updates of one transaction that fill several redo pages.
            TestCubes.write(master, "Sales", *Array(3000) { arrayOf<Any?>(it, "E0${it % 3 + 1}", "P1") })
            // Captured on the master before shutdown; the slave's root must later give the same
            // result.
            expected = TestCubes.query(master, "Sales")
        } finally {
            // After destroy, the child's log is expected to hold its "stopping: Slave" line.
            slave.destroy()
            slave.waitFor()
            master.close()
        }
        val report = log.readText()
        // Prints the log lines that start with "st", such as the started and stopping lines, to
        // the test output.
        println(report.lines().filter { it.startsWith("st") })
        assertTrue(report.contains("stopping: Slave"), report)
        // Opened as master, the slave's root replays what its node received but had not replayed yet.
        OlapServer(slaveRoot).use {
            // Opened as master on fresh ports, so the node does not try to reach the stopped
            // peers.
            it.initReplication(conf(slaveRoot, 2, "master", freePort(), freePort()), context())
            println(TestCubes.query(it, "Sales"))
            assertEquals(expected, TestCubes.query(it, "Sales"))
        }
    }

    @Test
    fun slaveWithAnotherDigestIsRefusedAndSlaveRefusesWrites() {
        val log = File("$masterRoot.log")
        val node = startNode(masterRoot, conf(masterRoot, 1, "master", masterPort, slavePort), log)
        try {
            waitFor("the master") { log.readText().contains("started: Master") }
            OlapServer(slaveRoot).use {
                TestCubes.createSalesCube(it)
                // Cluster "other" gives a digest the master, built from "pair", does not share.
                // The master is expected to log RedoSenderException_4 and the slave to end
                // Unavailable.
                it.initReplication(conf(slaveRoot, 2, "slave", slavePort, masterPort, "other"), context("other"))
                waitFor("the refusal") { log.readText().contains(Res.RedoSenderException_4) }
                assertEquals(ReplicationStatus.Unavailable, it.replicationStatus)
            }
            // The second open reuses the Sales cube created on this root in the first block.
            OlapServer(slaveRoot).use {
                it.initReplication(conf(slaveRoot, 2, "slave", slavePort, masterPort), context())
                waitFor("the stream") { it.replicationStatus == ReplicationStatus.Slave }
                // Once streaming as a slave, the node refuses writes with the Slave status
                // message.
                val e = assertThrows<RuntimeException> { TestCubes.write(it, "Sales", arrayOf(1, "E01", "P1")) }
                assertEquals(Res.format(Res.StatusAccessStrategyException_1, "Slave"), e.message)
            }
        } finally {
            node.destroy()
            node.waitFor()
        }
    }
}
