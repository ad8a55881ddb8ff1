/*
 * Runs selections on small cubes and checks their JSON text or row values. One SelectCommandInfo
 * is answered as a string, as a stream and row by row, and all three must agree. Rows whose
 * measure is null are left out, and filters on several dimensions combine. Member filters must
 * read bitmaps past their first word and keep only the chosen partition. Unknown names must fail
 * with their messages.
 */
package kd.bos.olapServer.selects

import java.io.ByteArrayOutputStream
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class QueryTest {
    private val session = OlapSession("Sales")

    /**
     * Copies the lists into mutable ones and turns each filter entry into a SelectFilter of the
     * dimension and its member names.
     */
    private fun select(dims: List<String>, measures: List<String>, filters: Map<String, List<String>>) =
        SelectCommandInfo(dims.toMutableList(), measures.toMutableList(),
            filters.map { SelectCommandInfo.SelectFilter(it.key, it.value) }.toMutableList())

    @Test
    fun threeFormsReturnTheFilteredRows() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            // E02/P2 holds a null amount.
            TestCubes.write(server, "Sales", arrayOf(1.5, "E01", "P1"), arrayOf(2, "E02", "P1"), arrayOf(3, "E01", "P2"), arrayOf(null, "E02", "P2"))
            val cmd = select(listOf("Entity", "Period"), listOf("Amount"), mapOf("Entity" to listOf("E01")))
            // Only E01 rows pass the filter. 1.5 keeps its fraction, while 3, written as an Int,
            // prints without one.
            val expected = "{\"dimensions\":[\"Entity\",\"Period\"],\"measures\":[\"Amount\"],\"rows\":[[\"E01\",\"P1\",1.5],[\"E01\",\"P2\",3]]}"
            assertEquals(expected, server.query(cmd, session))
            val out = ByteArrayOutputStream()
            // queryStream must write the same JSON that query returns, encoded as UTF-8.
            server.queryStream(cmd, session, out)
            assertEquals(expected, out.toString(Charsets.UTF_8))
            val rows = ArrayList<List<Any?>>()
            // The callback form hands over one row at a time: the dimension members followed by
            // the measure values.
            server.query(cmd, session) { rows.add(it.map { v -> v?.toString() }) }
            assertEquals(listOf(listOf("E01", "P1", "1.5"), listOf("E01", "P2", "3")), rows)
        }
    }

    @Test
    fun emptyRowsAreLeftOutAndOtherFiltersApply() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            TestCubes.write(server, "Sales", arrayOf(2, "E02", "P1"), arrayOf(null, "E02", "P2"), arrayOf(4, "E01", "P2"))
            // Filtering Period to P2 matches E02/P2, whose null amount is left out, and E01/P2
            // with 4, so one row remains.
            assertEquals("{\"dimensions\":[\"Period\"],\"measures\":[\"Amount\"],\"rows\":[[\"P2\",4]]}",
                server.query(select(listOf("Period"), listOf("Amount"), mapOf("Period" to listOf("P2"))), session))
            // With no dimensions listed, a row has only measure values. E02 holds 2 and a null,
            // giving the single row [2].
            assertEquals("{\"dimensions\":[],\"measures\":[\"Amount\"],\"rows\":[[2]]}",
                server.query(select(listOf(), listOf("Amount"), mapOf("Entity" to listOf("E02"))), session))
        }
    }

    @Test
    fun filtersReadTheMemberBitmapsPastOneWordAndSkipPartitions() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.metadata(server, MetadataTypes.Cube, "Big", CommandTypes.create)
            // Account gets 9 members (A0..A8), Period 8 and Entity 2, with Entity marked as the
            // partition dimension.
            for ((dim, names) in listOf("Account" to (0 until 9).map { "A$it" }, "Period" to (0 until 8).map { "P$it" }, "Entity" to listOf("E01", "E02"))) {
                TestCubes.metadata(server, MetadataTypes.Dimension, dim, CommandTypes.create, if (dim == "Entity") mapOf("partition" to "true") else emptyMap(), "Big")
                names.forEach { TestCubes.metadata(server, MetadataTypes.Member, it, CommandTypes.create, mapOf("dimension" to dim), "Big") }
            }
            TestCubes.metadata(server, MetadataTypes.Measure, "Amount", CommandTypes.create, cube = "Big")
            // 72 rows a partition, row i of E02 is (A(i / 8), P(i % 8)): A7 ends the first bitmap word, A8 fills the second
            val rows = (0 until 144).map { arrayOf<Any?>(it, "A${it % 72 / 8}", "P${it % 8}", "E0${it / 72 + 1}") }
            server.write(SaveCommandInfo(mutableListOf("Account", "Period", "Entity"), mutableListOf("Amount"), mutableListOf()), rows.iterator(), OlapSession("Big"))
            // Worked case: A7 is i%72 in 56..63, which is i = 128..135, with P1 at 129 and P7 at
            // 135. A8 covers 136..143, with P1 at 137 and P7 at 143. The E01 partition holds no
            // match.
            val filters = mapOf("Account" to listOf("A8", "A7"), "Period" to listOf("P1", "P7"), "Entity" to listOf("E02"))
            // A7 comes before A8 in the result even though the filter lists A8 first.
            assertEquals("[[\"A7\",\"P1\",129],[\"A7\",\"P7\",135],[\"A8\",\"P1\",137],[\"A8\",\"P7\",143]]}",
                TestCubes.query(server, "Big", listOf("Account", "Period"), filters).substringAfter("\"rows\":"))
        }
    }

    @Test
    fun unknownNamesThrowTheirMessages() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            fun fails(cmd: SelectCommandInfo) = assertThrows<RuntimeException> { server.query(cmd, session) }.message
            // An unknown dimension and an unknown measure give the same message, while an unknown
            // member in a filter is named as a member.
            assertEquals("Nope does not exist.", fails(select(listOf("Nope"), listOf("Amount"), mapOf())))
            assertEquals("Nope does not exist.", fails(select(listOf("Entity"), listOf("Nope"), mapOf())))
            assertEquals("Member X does not exist.", fails(select(listOf("Entity"), listOf("Amount"), mapOf("Period" to listOf("X")))))
        }
    }
}
