/*
 * Tests low-level storage and checks values again after reopening. It covers two run-length int
 * list versions, member bitmaps both behind a cube and behind MinDimensionKeysList, save
 * semantics, an access strategy tied to replication status, and the value Encoding. The list and
 * bitmap tests open the same files repeatedly. Each open appends from the count it finds up to the
 * next bound, then forces and closes the files. Every earlier value is read back on the following
 * open, so data written in memory and data reloaded from disk are both checked.
 */
package kd.bos.olapServer.foundations

import java.math.BigDecimal
import java.nio.file.Files
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.CubePartition
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.MeasureCollection
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.storages.MemberBitmap
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.security.StatusAccessStrategy
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.tools.Res
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt as RunLengthV1
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt as RunLengthV2

class FoundationsTest {
    // Segment 0: few runs, widened to 2 bytes at row 5000; segment 1 widens to 3 bytes at row 66000.
    private fun value(i: Int) = when {
        // Below 65536, rows give i / 10000, so 0 through 6 in long runs, except that row 5000
        // gives 1000. From 65536, rows give i % 100, a new value each row, except that row 66000
        // gives 70000.
        i == 5000 -> 1000
        i < 65536 -> i / 10000
        i == 66000 -> 70000
        else -> i % 100
    }

    @Test
    fun runLengthListsKeepValuesAcrossWidthChangeSegmentBoundaryAndReopen() {
        val dir = Files.createTempDirectory("rl").toString()
        // Each opener builds a list from an index file and a run-length file named by its key, so
        // both versions get separate files in one folder.
        val opens = listOf<(String) -> IMutableListInt>(
            { RunLengthV1(ListMetadata("$dir/$it.idx", "rlIndexes"), RunLengthMetadata("$dir/$it.rl")) },
            { RunLengthV2(ListMetadata("$dir/$it.idx", "rlIndexes"), RunLengthMetadata("$dir/$it.rl")) })
        for ((n, open) in opens.withIndex()) {
            // Reopened with a full last segment, then with a partly filled one.
            for (bound in listOf(65536, 70000, 70010, -1)) {
                val list = open("v$n")
                // add returns the index of the new row, which must equal the count before the
                // call.
                for (i in list.count until bound) assertEquals(i, list.add(value(i)))
                for (i in 0 until list.count) assertEquals(value(i), list[i], "v$n row $i")
                (list as IDataContainer).run { force(); close() }
                // After all passes the count equals the last positive bound, 70010.
                if (bound < 0) assertEquals(70010, list.count)
            }
        }
    }

    @Test
    fun memberBitmapsKeepRowsAcrossWordBoundaryAndReopen() {
        val root = TestCubes.newRoot()
        val entities = (0 until 40).map { "E%02d".format(it) }
        // Entities are the outer loop, giving 80 rows; Amount is the entity index times 10 plus
        // the period digit, so E03 P2 is 32.
        val rows = entities.flatMap { e -> listOf("P1", "P2").map { p -> arrayOf<Any?>(entities.indexOf(e) * 10 + p.last().digitToInt(), e, p) } }
        var server = OlapServer(root)
        TestCubes.metadata(server, MetadataTypes.Cube, "Big", CommandTypes.create)
        for ((dim, members) in listOf("Entity" to entities, "Period" to listOf("P1", "P2"))) {
            TestCubes.metadata(server, MetadataTypes.Dimension, dim, CommandTypes.create, cube = "Big")
            members.forEach { TestCubes.metadata(server, MetadataTypes.Member, it, CommandTypes.create, mapOf("dimension" to dim), "Big") }
        }
        TestCubes.metadata(server, MetadataTypes.Measure, "Amount", CommandTypes.create, cube = "Big")
        // 70 rows fill one 64-row word and leave 6 in the open word; the last 10 are added after a reopen.
        TestCubes.write(server, "Big", *rows.take(70).toTypedArray())
        server.close()
        server = OlapServer(root)
        TestCubes.write(server, "Big", *rows.drop(70).toTypedArray())
        server.close()
        server = OlapServer(root)
        val result = TestCubes.query(server, "Big")
        // All 80 rows from the two sessions must be counted.
        assertEquals(80L, server.olapWorkspace.getCubeWorkspace("Big").rowCount)
        // Each row must appear in the query text as ["Entity","Period",Amount].
        for (r in rows) assertTrue(result.contains("[\"${r[1]}\",\"${r[2]}\",${r[0]}]"), "row ${r.toList()}")
        server.close()
    }

    @Test
    fun manyMemberBitmapListKeepsRowsAcrossWordsAndReopen() {
        // 600 members: the dirty-member mode. Member A0 holds rows 64-69 (open word at the reopen) and 130.
        val dir = Files.createTempDirectory("bm").toString()
        // Each dimension has 300 stored members whose position equals their index, so the two
        // together give 600.
        fun dim(name: String, pos: Int) = Dimension(name, pos, MemberCollection(List(300) { Member("$name$it", it, MemberStorageTypes.Stored) }))
        val cube = Cube("C", emptyMap(), DimensionCollection(listOf(dim("A", 0), dim("B", 1))), MeasureCollection(emptyList()), CubePartition(emptyList()), emptyList())
        // Dimension A is member 0 for rows 64 to 69 and 130, otherwise 1 + r % 7; dimension B is
        // member r. So row 65 is [0, 65] and row 71 is [2, 71].
        fun keys(r: Int) = intArrayOf(if (r in 64..69 || r == 130) 0 else 1 + r % 7, r)
        val row = InputRow(cube)
        var count = 0
        // count carries over between opens. Each pass therefore rechecks every earlier row, and
        // the final -1 pass only rereads.
        for (bound in listOf(70, 200, -1)) {
            // Each dimension member gets its own bitmap file under the dimension's folder, named
            // by its position.
            val list = MinDimensionKeysList(cube, count) { d, m -> MemberBitmap("$dir/${d.name}/${m.position}") }
            for (r in 0 until count) assertArrayEquals(keys(r), IntArray(2) { list[r][it] }, "row $r")
            while (list.count < bound) {
                // Each key is set on the reusable InputRow before its keys array is added.
                keys(list.count).forEachIndexed { d, m -> row.setDimensionValue(d, m) }
                list.add(row.keys)
            }
            count = list.count
            list.force(); list.close()
        }
    }

    @Test
    fun saveAddsUpdatesAndRefusesThroughAddOrUpdate() {
        val server = OlapServer(TestCubes.newRoot())
        TestCubes.createSalesCube(server)
        val cube = server.olapWorkspace.getCubeWorkspace("Sales")
        TestCubes.write(server, "Sales", arrayOf(10, "E01", "P1"))
        // The second write overwrites E01 P1 with 20. The row with a null Amount for E02 P2 adds
        // nothing, so the count stays at one.
        TestCubes.write(server, "Sales", arrayOf(20, "E01", "P1"), arrayOf(null, "E02", "P2"))
        assertEquals(1L, cube.rowCount)
        val result = TestCubes.query(server, "Sales")
        println("addOrUpdate query: $result")
        assertTrue(result.contains("20") && !result.contains("10") && !result.contains("E02"), result)
        server.close()
    }

    @Test
    fun statusStrategyRefusesWriteButAllowsQuery() {
        val server = OlapServer(TestCubes.newRoot())
        TestCubes.createSalesCube(server)
        TestCubes.write(server, "Sales", arrayOf(10, "E01", "P1"))
        // Once a Slave status strategy is registered, writes are refused with
        // StatusAccessStrategyException_1 formatted with "Slave", while queries still run.
        server.olapWorkspace.accessStrategies.add(StatusAccessStrategy(ReplicationStatus.Slave))
        val ex = assertThrows(RuntimeException::class.java) { TestCubes.write(server, "Sales", arrayOf(20, "E01", "P1")) }
        println("refused: ${ex.message}")
        assertEquals(Res.format(Res.StatusAccessStrategyException_1, "Slave"), ex.message)
        assertTrue(TestCubes.query(server, "Sales").contains("10"))
        server.close()
    }

    @Test
    fun encodingRoundTripsInlineAndByteForms() {
        val encoding = Encoding()
        val context = EncodeContext()
        val values = listOf<Any?>(0, -5, 1 shl 30, 7L, Long.MAX_VALUE, true, Decimal6f.valueOf(12), Decimal6f.valueOf("1.234567"),
            BigDecimal("-12.5"), BigDecimal("123456789012345.678901"), 3.0, -0.0, 2.5, "", "abc")
        for (v in values) {
            // A non-negative code holds the value inline and decodes from the code alone. A
            // negative code means the value was written as bytes into context.current, and its
            // length is context.len.
            val code = encoding.encode(v, context)
            val back = if (code >= 0) encoding.decode(code) else encoding.decode(context.current.copyOf(context.len), context.len)
            // The equals-based check needs the same type and scale back, so BigDecimal -12.5 must
            // keep scale 1 and -0.0 must not turn into 0.0.
            assertEquals(v, back, "$v (code $code)")
        }
    }
}
