/*
 * Tests the computing engine on a cube "Fin" with Entity, Account and Period and the measure
 * Amount. In this cube Net and Q1 are dynamic-calc members with factor lists. Helpers build the
 * cube through metadata commands and write rows as (Amount, Entity, Account, Period). They also
 * run ComputingCommandInfo with Account as the assigned dimension, and read back one account's
 * rows as the JSON text after "rows":. Each test writes sources, computes, and checks what a new
 * query returns. Later computations therefore read values stored by earlier ones. Failed or
 * timed-out computations must leave nothing written.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.computingTimeOut
import kd.bos.olapServer.common.resetComputingTimeOut
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.ComputingExpression
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.FixedDimension
import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ComputingTest {
    private val cube = "Fin"
    /**
     * The order here is both the row layout used by write and the column order checked in rows().
     */
    private val dims = listOf("Entity", "Account", "Period")

    /** Entity, Account (Net = Sales - Disc, dynamic), Period (Q1 = P1 + P2, dynamic); measure Amount. */
    private fun createCube(server: OlapServer) {
        TestCubes.metadata(server, MetadataTypes.Cube, cube, CommandTypes.create)
        val members = listOf("Entity" to listOf("E01", "E02"), "Account" to listOf("Qty", "Price", "Sales", "Disc", "Net"),
            "Period" to listOf("P1", "P2", "Q1"))
        for ((dim, names) in members) {
            TestCubes.metadata(server, MetadataTypes.Dimension, dim, CommandTypes.create, cube = cube)
            names.forEach { TestCubes.metadata(server, MetadataTypes.Member, it, CommandTypes.create, mapOf("dimension" to dim), cube) }
        }
        // Net and Q1 are first created as ordinary members; dynamic() then alters them into
        // DynamicCalc members with factors.
        dynamic(server, "Account", "Net", "Sales" to "+", "Disc" to "-")
        dynamic(server, "Period", "Q1", "P1" to "+", "P2" to "+")
        TestCubes.metadata(server, MetadataTypes.Measure, "Amount", CommandTypes.create, cube = cube)
    }

    private fun dynamic(server: OlapServer, dim: String, name: String, vararg factors: Pair<String, String>) {
        // Each pair becomes one factor object; ("Sales","+"),("Disc","-") gives
        // [{"member":"Sales","operator":"+"},{"member":"Disc","operator":"-"}], sent as the
        // factors property of the alter command.
        val json = JsonHelper.mapper.writeValueAsString(factors.map { mapOf("member" to it.first, "operator" to it.second) })
        TestCubes.metadata(server, MetadataTypes.Member, name, CommandTypes.alter,
            mapOf("dimension" to dim, "storageType" to "DynamicCalc", "factors" to json), cube)
    }

    /** Rows of (Amount, Entity, Account, Period). */
    private fun write(server: OlapServer, vararg rows: Array<Any?>) =
        server.write(SaveCommandInfo(dims.toMutableList(), mutableListOf("Amount"), mutableListOf<FixedDimension>()), rows.iterator(), OlapSession(cube))

    /**
     * Account is the dimension the expressions assign and Amount the measure. Scope maps dimension
     * names to the members to compute over, and an empty map leaves every member in.
     */
    private fun compute(server: OlapServer, scope: Map<String, List<String>>, vararg items: ComputingExpression) =
        server.computing(ComputingCommandInfo("Account", "Amount", scope, items.toMutableList()), OlapSession(cube))

    /**
     * Filters the query to one account and keeps the text after "rows":, so expected strings end
     * with the closing "]}".
     */
    private fun rows(server: OlapServer, account: String) =
        TestCubes.query(server, cube, dims, mapOf("Account" to listOf(account))).substringAfter("\"rows\":")

    @Test
    fun felJsAndAggregationWriteResultsThatTheNextQuerySees() {
        OlapServer(TestCubes.newRoot()).use { server ->
            createCube(server)
            write(server, arrayOf(3, "E01", "Qty", "P1"), arrayOf(2.5, "E01", "Price", "P1"),
                arrayOf(4, "E02", "Qty", "P1"), arrayOf(1, "E02", "Price", "P1"), arrayOf(9, "E01", "Disc", "P2"))
            // Limiting the scope to E01 keeps E02's Qty times Price (4 times 1) from being
            // written.
            val scope = mapOf("Entity" to listOf("E01"))
            // For E01 P1, 3 times 2.5 is 7.5, rounded to two places and shown as 7.50.
            compute(server, scope, FelLambdaExpression("Sales", "round(v('Qty') * v('Price'), 2)"))
            assertEquals("[[\"E01\",\"Sales\",\"P1\",7.50]]}", rows(server, "Sales"))
            // reads the value the Fel computation stored; the stale Disc of P2 has no factor and is cleared
            compute(server, scope, JsLambdaExpression("Disc", "isEmpty(value('Sales')) ? null : div(value('Sales'), 10, 0, 2) + abs(-1)"))
            assertEquals("[[\"E01\",\"Disc\",\"P1\",1.75]]}", rows(server, "Disc"))
            // With an empty scope Net follows its factors Sales minus Disc. 7.50 minus 1.75 gives
            // 5.75, and only E01 P1 has both sources.
            compute(server, emptyMap(), AggExpression("Net", emptyList()))
            assertEquals("[[\"E01\",\"Net\",\"P1\",5.75]]}", rows(server, "Net"))
        }
    }

    @Test
    fun multiDimensionAggregationFollowsFactorsAndShieldRules() {
        OlapServer(TestCubes.newRoot()).use { server ->
            createCube(server)
            // P1 is a past period: its aggregates are stored, not computed
            TestCubes.metadata(server, MetadataTypes.AggShieldRule, "Past", CommandTypes.create, mapOf("pastPeriods" to "[\"P1\"]"), cube)
            // the rule lets Net of P1 be stored (a dynamic-calc member is refused elsewhere)
            write(server, arrayOf(10, "E01", "Sales", "P1"), arrayOf(20, "E01", "Sales", "P2"), arrayOf(1, "E01", "Disc", "P1"),
                arrayOf(2, "E01", "Disc", "P2"), arrayOf(100, "E01", "Net", "P1"), arrayOf(7, "E02", "Sales", "Q1"))
            // Aggregates along both Account and Period factors. Sales Q1 is 10 + 20 = 30 and Disc
            // Q1 is 1 + 2 = 3. Net P2 is 20 - 2 = 18, and Net Q1 is also 18.
            compute(server, emptyMap(), MultiDimensionAggExpression(listOf("Account", "Period")))
            assertEquals("[[\"E01\",\"Sales\",\"P1\",10],[\"E01\",\"Sales\",\"P2\",20],[\"E01\",\"Sales\",\"Q1\",30]]}", rows(server, "Sales"))
            assertEquals("[[\"E01\",\"Disc\",\"P1\",1],[\"E01\",\"Disc\",\"P2\",2],[\"E01\",\"Disc\",\"Q1\",3]]}", rows(server, "Disc"))
            // P1's sources are kept off Net (Q1 included); the stored Net of P1 is not rewritten
            assertEquals("[[\"E01\",\"Net\",\"P1\",100],[\"E01\",\"Net\",\"P2\",18],[\"E01\",\"Net\",\"Q1\",18]]}", rows(server, "Net"))
        }
    }

    @Test
    fun errorsAndTimeoutComeOutAsTheirMessagesAndWriteNothing() {
        OlapServer(TestCubes.newRoot()).use { server ->
            createCube(server)
            write(server, arrayOf(3, "E01", "Qty", "P1"), arrayOf(4, "E02", "Qty", "P1"), arrayOf(2, "E01", "Price", "P1"))
            // Runs one computation that must throw and returns the exception message.
            fun fails(scope: Map<String, List<String>>, item: ComputingExpression) =
                assertThrows<RuntimeException> { compute(server, scope, item) }.message!!
            assertEquals("Cannot parse expression v('Qty') *: NoViableAltException(-1@[])", fails(emptyMap(), FelLambdaExpression("Sales", "v('Qty') *")))
            assertEquals("Cannot parse expression value('Qty') *: <eval>:1:14 Expected an operand but found eof\nvalue('Qty') *\n              ^ in <eval> at line number 1 at column number 14",
                fails(emptyMap(), JsLambdaExpression("Sales", "value('Qty') *")))
            // A scope that filters Account while the expression assigns an Account member is
            // refused before anything runs.
            assertEquals("Expression Sales = v('Qty') assigns dimension Account, which the computing scope also filters.",
                fails(mapOf("Account" to listOf("Qty")), FelLambdaExpression("Sales", "v('Qty')")))
            // E02 has no Price
            assertEquals("Division by zero in computing unit Sales = v('Qty') / v('Price').",
                fails(emptyMap(), FelLambdaExpression("Sales", "v('Qty') / v('Price')")))
            assertEquals("Division by zero in computing unit Sales = value('Qty') / value('Price').",
                fails(emptyMap(), JsLambdaExpression("Sales", "value('Qty') / value('Price')")))
            // The timeout is a shared setting, so it is restored in finally to keep other tests on
            // the default.
            computingTimeOut = 1
            try {
                val ex = assertThrows<RuntimeException> {
                    // Sleeping 1500 ms overruns the one-second limit before the value is produced.
                    compute(server, mapOf("Entity" to listOf("E01")), JsLambdaExpression("Sales", "java.lang.Thread.sleep(1500) || value('Qty')"))
                }
                // The cancellation is the outer message, and the timeout text is carried as its
                // cause.
                assertEquals("The command was cancelled.", ex.message)
                assertEquals("computing ran past 1 s", ex.cause!!.message)
            } finally {
                resetComputingTimeOut()
            }
            // None of the failed or cancelled computations above left a Sales row.
            assertEquals("[]}", rows(server, "Sales"))
            // an empty factor (E02's Price) is zero to JavaScript, and whole numbers are written as Fel writes them
            compute(server, emptyMap(), JsLambdaExpression("Sales", "value('Price') * 10 + value('Qty')"))
            // E01 gives 2 times 10 plus 3, which is 23. E02 has no Price, so it gives 0 times 10
            // plus 4, which is 4.
            assertEquals("[[\"E01\",\"Sales\",\"P1\",23],[\"E02\",\"Sales\",\"P1\",4]]}", rows(server, "Sales"))
        }
    }
}
