/*
 * Tests cube backup and recovery end to end through OlapServer. A backup is collected into a byte
 * array, restored under another name, and compared by query output, row count and transaction
 * version. Other tests cover replaying a sequence command log after the restored version, a log
 * reader that is open while the writer splits a file, and refusal of taken names and unreadable
 * streams. Every server runs on a new temporary folder.
 */
package kd.bos.olapServer.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.TestCubes.assertRes
import kd.bos.olapServer.backup.sequenceLog.SeqLogWriter
import kd.bos.olapServer.backup.sequenceLog.SeqLogWriter.Companion.writeString
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfoV2
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class CubeBackupTest {
    /**
     * Collects the whole backup stream in memory, so one backup can be restored several times.
     */
    private fun backup(server: OlapServer, cube: String): ByteArray =
        ByteArrayOutputStream().also { server.backup(BackupCommandInfo(), OlapSession(cube), it) }.toByteArray()

    /**
     * Recovery runs in a session with no cube; logPath, when set, names the command log folder to
     * replay.
     */
    private fun recover(server: OlapServer, cube: String, bytes: ByteArray, logPath: String? = null) =
        server.recovery(RecoveryCommandInfo(cube).apply { this.logPath = logPath }, OlapSession(""), ByteArrayInputStream(bytes))

    @Test
    fun backsUpACubeAndRecoversItInAFreshServerUnderANewName() {
        // The target root is kept outside the use blocks, so it can be reopened after both servers
        // close.
        val root = TestCubes.newRoot()
        OlapServer(TestCubes.newRoot()).use { source ->
            TestCubes.createSalesCube(source)
            TestCubes.write(source, "Sales", arrayOf(1.5, "E01", "P1"), arrayOf(2, "E02", "P2"), arrayOf(3, "E02", "P1"))
            val bytes = backup(source, "Sales")
            val expected = TestCubes.query(source, "Sales")
            println("backup: ${bytes.size} bytes, query: $expected")
            OlapServer(root).use { target ->
                recover(target, "Copy", bytes)
                assertEquals(expected, TestCubes.query(target, "Copy"))
                // The restored cube keeps the source cube's transaction version.
                assertEquals(source.getTransactionVersion("Sales"), target.getTransactionVersion("Copy"))
                // Writing after the restore shows the recovered cube accepts rows; (E01, P1)
                // changes from 1.5 to 5.
                TestCubes.write(target, "Copy", arrayOf(4, "E01", "P2"), arrayOf(5, "E01", "P1"))
            }
        }
        // restored files, keys and index.json hold after a reopen
        OlapServer(root).use { target ->
            assertEquals(listOf("Copy"), target.getCubes())
            // Rows come back in stored order: the updated (E01, P1) keeps its first place, and the
            // new (E01, P2) comes last.
            assertEquals("[[\"E01\",\"P1\",5],[\"E02\",\"P2\",2],[\"E02\",\"P1\",3],[\"E01\",\"P2\",4]]}",
                TestCubes.query(target, "Copy").substringAfter("\"rows\":"))
        }
    }

    @Test
    fun partitionsAndKeysPastOneBitmapWordComeBackInRowOrder() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.metadata(server, MetadataTypes.Cube, "Big", CommandTypes.create)
            // 9 accounts times 8 periods give 72 keys in each Entity partition, more than the 64
            // bits of one Long word.
            val members = mapOf("Account" to (0 until 9).map { "A$it" }, "Period" to (0 until 8).map { "P$it" }, "Entity" to listOf("E01", "E02"))
            for ((dim, names) in members) {
                // Entity is the partition dimension, so E01 rows and E02 rows are stored in
                // separate partitions.
                TestCubes.metadata(server, MetadataTypes.Dimension, dim, CommandTypes.create, if (dim == "Entity") mapOf("partition" to "true") else emptyMap(), "Big")
                names.forEach { TestCubes.metadata(server, MetadataTypes.Member, it, CommandTypes.create, mapOf("dimension" to dim), "Big") }
            }
            TestCubes.metadata(server, MetadataTypes.Measure, "Amount", CommandTypes.create, cube = "Big")
            // 72 rows a partition, in shuffled order, so row i is not member i
            val keys = members["Account"]!!.flatMap { a -> members["Period"]!!.map { a to it } }.shuffled(java.util.Random(7))
            // E01 gets amount i and E02 gets i + 100, so rows swapped between partitions would
            // change the query.
            val rows = keys.flatMapIndexed { i, (a, p) -> listOf(arrayOf<Any?>(i, a, p, "E01"), arrayOf<Any?>(i + 100, a, p, "E02")) }
            server.write(SaveCommandInfo(mutableListOf("Account", "Period", "Entity"), mutableListOf("Amount"), mutableListOf()), rows.iterator(), OlapSession("Big"))
            recover(server, "Big2", backup(server, "Big"))
            val query = { cube: String -> TestCubes.query(server, cube, listOf("Account", "Period", "Entity")) }
            assertEquals(query("Big"), query("Big2"))
            // 144 is 72 rows in each of the two partitions.
            assertEquals(144L, server.getRowCount("Big2"))
        }
    }

    @Test
    fun replaysTheCommandLogAfterTheRestoredVersion() {
        val logDir = Files.createTempDirectory("olapLog").toString()
        val rows = listOf(arrayOf<Any?>(1, "E01", "P1"), arrayOf<Any?>(2, "E02", "P1"), arrayOf<Any?>(3, "E01", "P2"))
        OlapServer(TestCubes.newRoot()).use { source ->
            TestCubes.createSalesCube(source)
            // the cube's metadata took version 1, so the writes are versions 2..4; backed up after 2 and 4
            val backups = rows.map { TestCubes.write(source, "Sales", it); backup(source, "Sales") }
            // log ids are versions: 1 and 2 differ from what the cube holds, 5 comes after both backups
            val logged = listOf(arrayOf<Any?>(100, "E01", "P1"), arrayOf<Any?>(100, "E01", "P1")) + rows.drop(1) + listOf(arrayOf<Any?>(5, "E02", "P2"))
            val pool = Executors.newSingleThreadExecutor()
            // a file of 3 ids is packed into .logz once full; the open one keeps the name 4-3
            val writer = SeqLogWriter(logDir, "commands", ".log", ".logz", 4, 1, 10, pool)
            val save = SaveCommandInfoV2(mutableListOf("Entity", "Period"), mutableListOf("Amount"), mutableListOf())
            val sep = System.lineSeparator()
            // Log id i + 1 holds logged row i: a SaveCommandInfoV2 line, then the row as JSON.
            logged.forEachIndexed { i, row -> writer.writeString(i + 1L, "$save$sep${JsonHelper.mapper.writeValueAsString(row)}$sep") }
            writer.flush()
            pool.shutdown()
            // Waits for the packing task on the pool to finish before the files are listed.
            pool.awaitTermination(30, TimeUnit.SECONDS)
            writer.close()
            assertEquals(listOf("commands-1-3.logz", "commands-4-3.log"), File(logDir).list()!!.sorted())
            OlapServer(TestCubes.newRoot()).use { target ->
                recover(target, "A", backups[0], logDir)
                recover(target, "B", backups[2], logDir)
                for (cube in listOf("A", "B")) {
                    assertEquals("[[\"E01\",\"P1\",1],[\"E02\",\"P1\",2],[\"E01\",\"P2\",3],[\"E02\",\"P2\",5]]}",
                        TestCubes.query(target, cube).substringAfter("\"rows\":"))
                }
                // Recovering into A again fails, because the name is already taken.
                assertRes(String.format(Res.CubeMetadataCommandException_2, "A")) { recover(target, "A", backups[0], logDir) }
            }
        }
    }

    @Test
    fun aLogReaderOpenWhenTheWriterSplitsAFullFileStillReadsIt() {
        val writer = SeqLogWriter(Files.createTempDirectory("olapLog").toString(), "commands", ".log", ".logz", 4, 10, 10)
        (1L..3L).forEach { writer.writeString(it, "c$it") }
        // id 4 finds 1..3 full, so its write splits the file
        val split = Thread { writer.writeString(4, "c4") }
        val lines = writer.read(1).use { reader ->
            split.start()
            // Polls until the splitting thread is waiting or has finished, and only then drains
            // the reader.
            while (split.isAlive && split.state != Thread.State.WAITING) Thread.sleep(10)
            generateSequence { if (reader.hasNext()) reader.next() else null }.toList()
        }
        split.join()
        writer.close()
        // The reader returns ids 1..3 as id#text even though the file was split while it was open.
        assertEquals(listOf("1#c1", "2#c2", "3#c3"), lines)
    }

    @Test
    fun refusesAnExistingNameAndStreamsItCannotRead() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            val bytes = backup(server, "Sales")
            // Names are compared without case, so "sales" collides with "Sales".
            assertRes(String.format(Res.CubeMetadataCommandException_2, "sales")) { recover(server, "sales", bytes) }
            val badHeader = bytes.copyOf().also { it[22] = '9'.code.toByte() }
            assertRes(Res.CubeRecoveryException_2) { recover(server, "Other", badHeader) }
            val badEntry = ByteArrayOutputStream().also {
                // A v4 header followed by a Long 0, an Int 1 and the entry byte 9, which recovery
                // must refuse while naming 9.
                DataOutputStream(it).apply { write(BackupConstant.backupFileHeader_v4.toByteArray()); writeLong(0); writeInt(1); write(9) }
            }.toByteArray()
            assertRes(String.format(Res.CubeRecoveryException_3, 9)) { recover(server, "Other", badEntry) }
            // a failed restore leaves nothing in the way of the next one
            recover(server, "Other", bytes)
            // Cubes are listed in creation order, and none of the failed restores added a cube.
            assertEquals(listOf("Sales", "Other"), server.getCubes())
        }
    }
}
