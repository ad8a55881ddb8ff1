/*
 * Tests the built-in functions of a live server through executeFunction, along with their error
 * messages. run passes a function name, a cube for the session and string parameters, and gets
 * back a map of strings, often holding JSON text. The mixed casings show that function names,
 * member names and dimension names are matched regardless of case. The second test checks that
 * each failure's message equals the Res template formatted with the offending argument.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FunctionTest {
    /**
     * An empty cube name is used for server-wide functions such as DBStructure, HealthReport and
     * CubeCount.
     */
    private fun run(server: OlapServer, name: String, cube: String = "Sales", vararg params: Pair<String, String>) =
        server.executeFunction(FunctionCommandInfo(name, mapOf(*params)), OlapSession(cube))

    @Test
    fun runsFunctionsOnTheLiveServer() = OlapServer(TestCubes.newRoot()).use { server ->
        TestCubes.createSalesCube(server)
        TestCubes.write(server, "Sales", arrayOf(10, "E01", "P1"), arrayOf(5, "E02", "P2"))
        // The Owner property added here is read back later by the lower-case name "owner".
        TestCubes.metadata(server, MetadataTypes.Cube, "Sales", CommandTypes.alter, mapOf("Owner" to "Finance"), "Sales")
        // ETotal is E01 minus E02. The first factor has no operator and comes back as PLUS, and
        // "-" comes back as SUBTRACT.
        TestCubes.metadata(server, MetadataTypes.Member, "ETotal", CommandTypes.create, mapOf("dimension" to "Entity",
            "storageType" to "DynamicCalc", "factors" to """[{"member":"E01"},{"member":"E02","operator":"-"}]"""), "Sales")
        // The health report is committed straight into the workspace for the HealthReport function
        // to list.
        server.olapWorkspace.healthReports.commit(HealthReport("Low-Disk", "Sales", "disk low", HealthReportLevel.Warning, 0))

        // Without a type parameter, MetadataNames returns the dimension names.
        assertEquals("""["Entity","Period"]""", run(server, "metadatanames")["names"])
        assertEquals("""["E01","E02","ETotal"]""", run(server, "MetadataNames", "Sales", "type" to "member", "dimension" to "Entity")["names"])
        assertEquals("""["Entity","Period"]""", run(server, "MetadataNames", "Sales", "type" to "Dimension")["names"])
        assertEquals("""["Amount"]""", run(server, "METADATANAMES", "Sales", "type" to "measure")["names"])
        assertEquals("""["P1","P2"]""", run(server, "MetadataNames", "Sales", "type" to "member", "dimension" to "period")["names"])
        // DynamicInfo maps each dimension that has dynamic members to their names.
        assertEquals(mapOf("Entity" to """["ETotal"]"""), run(server, "DynamicInfo"))
        assertEquals("""[{"member":"E01","operator":"PLUS"},{"member":"E02","operator":"SUBTRACT"}]""",
            run(server, "Factor", "Sales", "member" to "etotal")["factors"])
        assertEquals(mapOf("owner" to "Finance"), run(server, "property", "Sales", "name" to "owner"))
        // An absent property yields an empty map rather than an error.
        assertEquals(mapOf<String, String>(), run(server, "Property", "Sales", "name" to "Colour"))
        val db = run(server, "DBStructure", "")
        println("DBStructure: $db")
        assertEquals(setOf("Sales"), db.keys)
        // DBStructure is keyed by cube name, with JSON text holding the two written rows and the
        // measure.
        assertTrue(db["Sales"]!!.contains(""""rowCount":2,""") && db["Sales"]!!.contains(""""name":"Amount""""))
        val health = run(server, "HealthReport", "")
        println("HealthReport: $health")
        assertEquals(setOf("Low-Disk"), health.keys)
        assertTrue(health["Low-Disk"]!!.contains(""""message":"disk low""""))
        assertEquals("1", run(server, "CubeCount", "")["count"])

        val defines = server.getFunctionDefines().associateBy { it.name }
        // Eleven functions are defined, and each one and each of its parameters must have a
        // description.
        assertEquals(11, defines.size)
        assertTrue(defines.values.all { it.description.isNotBlank() && it.parameters.all { p -> p.description.isNotBlank() } })
        assertEquals(listOf("type", "dimension"), defines["MetadataNames"]!!.parameters.map { it.name })
        val info = server.getFunctionInfo("property")
        assertEquals("Property" to Res.PropertyFunctionExecutorDescription, info.name to info.description)
        // An unknown function name is refused with FuntionManagerException_1 formatted with that
        // name.
        assertEquals(String.format(Res.FuntionManagerException_1, "Nope"), assertThrows<RuntimeException> { run(server, "Nope") }.message)
    }

    @Test
    fun errorsComeOutAsResMessages() = OlapServer(TestCubes.newRoot()).use { server ->
        TestCubes.createSalesCube(server)
        fun fails(message: String, name: String, cube: String, vararg params: Pair<String, String>) =
            assertEquals(message, assertThrows<RuntimeException> { run(server, name, cube, *params) }.message)

        // Property without its name parameter fails with CommonException_2 naming "name".
        fails(String.format(Res.CommonException_2, "name"), "Property", "Sales")
        fails(String.format(Res.CommonException_2, "dimension"), "MetadataNames", "Sales", "type" to "member")
        // "cubes" is not an accepted type, so the failure names the type parameter.
        fails(String.format(Res.CommonException_2, "type"), "MetadataNames", "Sales", "type" to "cubes")
        fails(String.format(Res.MetadataCollectionException_3, "Region"), "MetadataNames", "Sales", "type" to "member", "dimension" to "Region")
        fails(String.format(Res.OlapWorkspaceException_1, "Nope"), "CubeStructure", "Nope")
        // CubeStructure with an empty cube name fails with CubeException_1.
        fails(Res.CubeException_1, "CubeStructure", "")
        fails(String.format(Res.FactorFunctionExecutorException_1, "X9"), "Factor", "Sales", "member" to "X9")
        // E01 exists but is a stored member, so Factor fails with the second message instead of
        // the first, which X9 gets.
        fails(String.format(Res.FactorFunctionExecutorException_2, "E01"), "Factor", "Sales", "member" to "E01")
        fails(String.format(Res.PartitionFunctionExecutorException_1, "Sales"), "Partition", "Sales")
    }
}
