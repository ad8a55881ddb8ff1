/*
 * Writes rows into a Sales cube through each input form and reads them back with queries and row
 * counts, often after reopening the root to check what reached disk. The forms are text bodies in
 * the default numbered layout, V1 and V2, and iterators of arrays. The tests cover save and
 * increment modes, fixed dimensions and string measures. They also cover rows spread across more
 * than 64 Entity members, partitions, dynamic members and the messages of refused writes.
 */
package kd.bos.olapServer.storages

import java.io.BufferedReader
import java.io.StringReader
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.FixedDimension
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfoV1
import kd.bos.olapServer.dataSources.SaveCommandInfoV2
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class WriteTest {
    private val session = OlapSession("Sales")

    /**
     * Adds Entity, Period and Amount to info and feeds text to the server through a reader.
     */
    private fun body(server: OlapServer, info: SaveCommandInfo, text: String) =
        server.write(info.addDimensions("Entity", "Period").addMeasures("Amount"), BufferedReader(StringReader(text)), session)

    /**
     * Keeps only the rows array of the full query JSON, together with its trailing closing brace.
     */
    private fun rows(server: OlapServer) = TestCubes.query(server, "Sales").substringAfter("\"rows\":")

    @Test
    fun writesEachFormAndKeepsRowsAfterReopen() {
        val root = TestCubes.newRoot()
        OlapServer(root).use { server ->
            TestCubes.createSalesCube(server)
            // In the default layout, "n:text" gives text the number n within its column, and a
            // bare number reuses it. The second row's 0 therefore means P1, giving E02/P1 = 20.
            body(server, SaveCommandInfo(), "[10,\"0:E01\",\"0:P1\"]\n[20,\"1:E02\",0]")
            // V2 takes plain member names.
            body(server, SaveCommandInfoV2(), "[30,\"E01\",\"P2\"]")
        }
        // rows added and updated after a reopen land beside the stored ones
        OlapServer(root).use { server ->
            body(server, SaveCommandInfoV1(), "{\"dataValues\":[40,\"E02\",\"P2\"]}\n[41,\"E02\",\"P2\"]")
            val v0 = server.getTransactionVersion("Sales")
            val inc = SaveCommandInfo(mutableListOf("Entity", "Period"), mutableListOf("Amount"), mutableListOf())
            // isIncrement adds to the stored value, taking E01/P1 from 10 to 15, and the write
            // raises the transaction version by exactly 1.
            inc.isIncrement = true
            server.write(inc, listOf<Array<Any?>>(arrayOf(5, "E01", "P1")).iterator(), session)
            assertEquals(v0 + 1, server.getTransactionVersion("Sales"))
        }
        OlapServer(root).use { server ->
            assertEquals(4L, server.getRowCount("Sales"))
            // After the third open, four rows hold 15, 20, 30 and 41.
            assertEquals("[[\"E01\",\"P1\",15],[\"E02\",\"P1\",20],[\"E01\",\"P2\",30],[\"E02\",\"P2\",41]]}", rows(server))
        }
    }

    @Test
    fun fixedDimensionSaveModeAndIncrement() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            // FixedDimension pins Entity to E02 for every row, so each row carries only the amount
            // and Period.
            val fixed = SaveCommandInfo(mutableListOf("Period"), mutableListOf("Amount"), mutableListOf(FixedDimension("Entity", "E02")))
            server.write(fixed, listOf<Array<Any?>>(arrayOf(7, "P1"), arrayOf(8, "P2")).iterator(), session)
            // save mode: an equal value is kept, null clears
            server.write(fixed, listOf<Array<Any?>>(arrayOf(7, "P1"), arrayOf(null, "P2")).iterator(), session)
            fixed.isIncrement = true
            // increment: a zero neither adds a row nor changes one
            server.write(fixed, listOf<Array<Any?>>(arrayOf(3, "P1"), arrayOf(0, "P2")).iterator(), session)
            // In save mode, a zero does store a row.
            TestCubes.write(server, "Sales", arrayOf(0, "E01", "P1"))
            // Worked count: E02/P1 (7, then +3 = 10), E02/P2 (cleared to null) and E01/P1 (0) make
            // 3 rows, and the query leaves out the null one.
            assertEquals(3L, server.getRowCount("Sales"))
            assertEquals("[[\"E02\",\"P1\",10],[\"E01\",\"P1\",0]]}", rows(server))
        }
    }

    @Test
    fun v3NumbersStringMeasureCells() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            TestCubes.metadata(server, MetadataTypes.Measure, "Note", CommandTypes.create, mapOf("dataType" to "string"), "Sales")
            val info = SaveCommandInfo(mutableListOf("Entity", "Period"), mutableListOf("Note"), mutableListOf())
            // Numbering applies to a string measure too: the second row's 0 reuses "hi", so both
            // entities read hi.
            server.write(info, BufferedReader(StringReader("[\"0:hi\",\"0:E01\",\"0:P1\"] [0,\"1:E02\",0]")), session)
            val rows = ArrayList<String>()
            // A null filter list selects every row.
            server.query(kd.bos.olapServer.dataSources.SelectCommandInfo(mutableListOf("Entity"), mutableListOf("Note"), null), session) { rows.add(it.joinToString()) }
            assertEquals(listOf("E01, hi", "E02, hi"), rows)
        }
    }

    @Test
    fun rowsAcrossBitmapWordsPersist() {
        val root = TestCubes.newRoot()
        // Seventy Entity members, M0..M69.
        val names = List(70) { "M$it" }
        fun rows(range: IntRange) = range.map { arrayOf<Any?>(it, names[it], "P1") }.toTypedArray()
        OlapServer(root).use { server ->
            TestCubes.createSalesCube(server)
            names.forEach { TestCubes.metadata(server, MetadataTypes.Member, it, CommandTypes.create, mapOf("dimension" to "Entity"), "Sales") }
            // Only rows 1..40 are written here; the rest arrive after a reopen, so data from two
            // sessions must combine.
            TestCubes.write(server, "Sales", *rows(1..40))
        }
        // M3 is written again with 100, which updates its stored row rather than adding one.
        OlapServer(root).use { TestCubes.write(it, "Sales", *rows(41..69), arrayOf(100, "M3", "P1")) }
        OlapServer(root).use { server ->
            assertEquals(69L, server.getRowCount("Sales"))
            val all = TestCubes.query(server, "Sales", listOf("Entity"))
            // Rows M1..M69 must carry their own index as the amount, except M3 with 100.
            // dropLast(2) strips the closing "]}".
            assertEquals((1..69).joinToString(",") { "[\"M$it\",${if (it == 3) 100 else it}]" }, all.substringAfter("\"rows\":[").dropLast(2))
        }
    }

    @Test
    fun partitionsRouteRowsAndReopen() {
        val root = TestCubes.newRoot()
        OlapServer(root).use { server ->
            TestCubes.metadata(server, MetadataTypes.Cube, "Sales", CommandTypes.create)
            TestCubes.metadata(server, MetadataTypes.Dimension, "Period", CommandTypes.create, cube = "Sales")
            // Entity is marked as the partition dimension.
            TestCubes.metadata(server, MetadataTypes.Dimension, "Entity", CommandTypes.create, mapOf("partition" to "true"), "Sales")
            for ((m, d) in listOf("E01" to "Entity", "E02" to "Entity", "P1" to "Period"))
                TestCubes.metadata(server, MetadataTypes.Member, m, CommandTypes.create, mapOf("dimension" to d), "Sales")
            TestCubes.metadata(server, MetadataTypes.Measure, "Amount", CommandTypes.create, cube = "Sales")
            // The two writes to E02/P1 land on one row, the later 3 replacing 1, so the cube holds
            // 2 rows.
            TestCubes.write(server, "Sales", arrayOf(1, "E02", "P1"), arrayOf(2, "E01", "P1"), arrayOf(3, "E02", "P1"))
            assertEquals(2L, server.getRowCount("Sales"))
        }
        OlapServer(root).use { server ->
            val ws = server.olapWorkspace.getCubeWorkspace("Sales")
            // After the reopen there is one sub-workspace per Entity member, each holding one row.
            assertEquals(listOf("E01" to 1L, "E02" to 1L), ws.subWorkspaces.map { (it as PartitionCubeWorkspace).partitionItem.key to it.rowCount })
            // Columns follow the requested dimension order, Period before Entity.
            assertEquals("[[\"P1\",\"E01\",2],[\"P1\",\"E02\",3]]}",
                TestCubes.query(server, "Sales", listOf("Period", "Entity")).substringAfter("\"rows\":"))
        }
    }

    @Test
    fun dynamicMemberIsDroppedOrRefused() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            TestCubes.metadata(server, MetadataTypes.Member, "PT", CommandTypes.create,
                mapOf("dimension" to "Period", "storageType" to "DynamicCalc"), "Sales")
            // By default, data for a dynamic-calc member is dropped without error and no row is
            // stored.
            TestCubes.write(server, "Sales", arrayOf(1, "E01", "PT"))
            assertEquals(0L, server.getRowCount("Sales"))
            val info = SaveCommandInfo(mutableListOf("Entity", "Period"), mutableListOf("Amount"), mutableListOf())
            // With disallowDynamicData set, the same row is refused instead.
            info.disallowDynamicData = true
            val ex = assertThrows<RuntimeException> { server.write(info, listOf<Array<Any?>>(arrayOf(1, "E01", "PT")).iterator(), session) }
            assertTrue(ex.message!!.startsWith("Data for dynamic members cannot be saved"), ex.message)
        }
    }

    @Test
    fun checkedErrorsGiveTheirMessages() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            fun fails(info: SaveCommandInfo, vararg row: Any?) =
                assertThrows<RuntimeException> { server.write(info, listOf(arrayOf(*row)).iterator(), session) }.message
            val ok = SaveCommandInfo(mutableListOf("Entity", "Period"), mutableListOf("Amount"), mutableListOf())
            // The value count is checked against the command: 2 dimensions and 1 measure need 3
            // values.
            assertEquals("Expected 2 dimensions and 1 measures, but got 2 values.", fails(ok, 1, "E01"))
            assertEquals("Member X does not exist.", fails(ok, 1, "E01", "X"))
            // A write must name every dimension of the cube and at least one measure.
            assertEquals("All 2 dimensions must be given.",
                fails(SaveCommandInfo(mutableListOf("Entity"), mutableListOf("Amount"), mutableListOf()), 1, "E01"))
            assertEquals("There are no measures to write.",
                fails(SaveCommandInfo(mutableListOf("Entity", "Period"), mutableListOf(), mutableListOf()), "E01", "P1"))
            // None of the refused writes stored a row.
            assertEquals(0L, server.getRowCount("Sales"))
            // a value the store cannot hold is refused without leaving its key behind
            assertEquals("class java.lang.Float", fails(ok, 1.5f, "E01", "P1"))
            TestCubes.write(server, "Sales", arrayOf(2, "E01", "P1"))
            // The next valid write gives the only row; dropLast(1) strips the closing brace.
            assertEquals("""[["E01","P1",2]]""", TestCubes.query(server, "Sales").substringAfter("\"rows\":").dropLast(1))
        }
    }
}
