/*
 * Exercises the metadata commands of an OlapServer end to end. Cubes, dimensions, members and
 * measures are created, altered, repaired and dropped, either through the TestCubes.metadata
 * helper or through a parsed MetadataCommandInfo. The results are read back through getCubes,
 * getCubeMetadata, getCubeProperties, getMembers and queries. Several tests close and reopen a
 * server on the same root to show a change reached disk, and one rewrites index.json by hand to
 * check how older index layouts are read and rewritten. Refused commands are checked against their
 * exact formatted Res message through assertRes.
 */
package kd.bos.olapServer.metadata

import java.io.File
import java.math.BigDecimal
import kd.bos.olapServer.TestCubes
import kd.bos.olapServer.TestCubes.assertRes
import kd.bos.olapServer.TestCubes.metadata
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MetadataCommandTest {
    /** Files under root this process still has open or mapped, once the collector has had its turns. */
    private fun filesHeldUnder(root: String): List<String> {
        // Paths are compared in canonical form, so a root reached through a symlink or a relative
        // path still matches the targets the kernel reports.
        val prefix = File(root).canonicalPath
        // held collects the resolved targets of the descriptors in /proc/self/fd and the last
        // space-separated field of each /proc/self/maps line, which is the mapped file. A
        // descriptor that cannot be resolved while listing is dropped by runCatching. This only
        // works on Linux; where the directory is absent, listFiles gives null and the !! throws.
        fun held() = (File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalPath }.getOrNull() } +
                File("/proc/self/maps").readLines().map { it.substringAfterLast(' ') }).filter { it.startsWith(prefix) }
        // A mapped buffer is released only when the JVM collects it, so up to 20 rounds of
        // System.gc with a 50 ms pause (about one second) are tried. Whatever is still held after
        // the last round is returned.
        repeat(20) { if (held().isEmpty()) return emptyList(); System.gc(); Thread.sleep(50) }
        return held()
    }

    @Test
    fun createsReadsReopensAltersAndDropsACube() {
        val root = TestCubes.newRoot()
        // A var, because each loop pass replaces it with a freshly opened instance.
        var server = OlapServer(root)
        TestCubes.createSalesCube(server)
        metadata(server, MetadataTypes.Measure, "Qty", CommandTypes.create, mapOf("dataType" to "int32"), "Sales")
        // The stored metadata after Qty was added. It must match character for character,
        // including each member's storageType and the order of the measures.
        val expected = """{"name":"Sales","properties":{},"dimensions":[""" +
                """{"name":"Entity","members":[{"name":"E01","storageType":"Stored"},{"name":"E02","storageType":"Stored"}]},""" +
                """{"name":"Period","members":[{"name":"P1","storageType":"Stored"},{"name":"P2","storageType":"Stored"}]}],""" +
                """"measures":[{"name":"Amount","dataType":"decimal"},{"name":"Qty","dataType":"int32"}]}"""
        // The first pass reads the freshly created cube and the second reads it after a reopen.
        // Each pass ends by reopening and requiring that the closed instance left no file under
        // root open or mapped.
        repeat(2) {
            assertEquals(listOf("Sales"), server.getCubes())
            // Lookups ignore case. getCubes returns the stored spelling "Sales", while the name
            // property echoes the spelling that was passed in, here "sales".
            assertEquals(mapOf("name" to "sales"), server.getCubeProperties("sales"))
            assertEquals(expected, server.getCubeMetadata("SALES"))
            assertEquals(listOf("P1", "P2"), server.getMembers("Sales", "period").map { it["name"] }.toList())
            server.close()
            server = OlapServer(root)
            assertEquals(emptyList<String>(), filesHeldUnder(root))
        }
        // The JSON is parsed through the CommandInfo reader; the cast fails unless the "type"
        // field yields a MetadataCommandInfo.
        val json = """{"type":"metadata","metadataType":"Cube","name":"Sales","action":"alter",""" +
                """"properties":{"owner":"fi"},"preventDropCubeWhenRowExists":false}"""
        val alter = JsonHelper.mapper.readValue(json, CommandInfo::class.java) as MetadataCommandInfo
        // toString serializes back to exactly the input JSON, with the same key order, so the
        // round trip keeps every field.
        assertEquals(json, alter.toString())
        server.updateMetadata(alter, OlapSession("Sales"))
        assertEquals("fi", server.getCubeProperties("Sales")["owner"])
        assertTrue(server.getCubeMetadata("Sales").contains(""""properties":{"owner":"fi"}"""))
        // Dropping the cube also deletes its directory under root.
        metadata(server, MetadataTypes.Cube, "Sales", CommandTypes.drop, cube = "Sales")
        assertEquals(emptyList<String>(), server.getCubes())
        assertFalse(File(root, "Sales").exists())
        server.close()
    }

    @Test
    fun refusesBadCommandsWithTheirMessages() {
        OlapServer(TestCubes.newRoot()).use { server ->
            assertRes(String.format(Res.StringValidatorException_4, "a/b")) { metadata(server, MetadataTypes.Cube, "a/b", CommandTypes.create) }
            assertRes(String.format(Res.OlapWorkspaceException_1, "Nope")) { metadata(server, MetadataTypes.Cube, "Nope", CommandTypes.alter) }
            TestCubes.createSalesCube(server)
            assertRes(String.format(Res.CubeMetadataCommandException_2, "sales")) { metadata(server, MetadataTypes.Cube, "sales", CommandTypes.create) }
            assertRes(String.format(Res.DimensionMetadataCommandException_1, "entity")) {
                metadata(server, MetadataTypes.Dimension, "entity", CommandTypes.create, cube = "Sales")
            }
            // After one row is written, adding a dimension with no default member is refused. The
            // message carries the cube name, the row count 1 and the dimension name.
            TestCubes.write(server, "Sales", arrayOf(BigDecimal.ONE, "E01", "P1"))
            assertRes(String.format(Res.CubeStorageBasicException_2, "Sales", 1, "Version")) {
                metadata(server, MetadataTypes.Dimension, "Version", CommandTypes.create, cube = "Sales")
            }
            // With the last argument true, the drop is refused while the cube holds a row, and the
            // cube stays listed.
            val drop = MetadataCommandInfo(MetadataTypes.Cube, "Sales", CommandTypes.drop, null, true)
            assertRes(String.format(Res.CubeMetadataCommandException_1, "Sales")) { server.updateMetadata(drop, OlapSession("Sales")) }
            assertEquals(listOf("Sales"), server.getCubes())
        }
    }

    @Test
    fun altersAndDropsItemsOnlyWhileTheCubeHasNoRows() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            // Qty is created without a dataType and then altered through the lowercase "qty". The
            // stored name keeps its case and only the type changes.
            metadata(server, MetadataTypes.Measure, "Qty", CommandTypes.create, cube = "Sales")
            metadata(server, MetadataTypes.Measure, "qty", CommandTypes.alter, mapOf("dataType" to "int32"), "Sales")
            assertTrue(server.getCubeMetadata("Sales").contains("""{"name":"Qty","dataType":"int32"}"""))
            metadata(server, MetadataTypes.Measure, "Qty", CommandTypes.drop, cube = "Sales")
            // These drops succeed because the cube has no rows yet. Once the row below is written,
            // dropping a dimension, dropping a member and changing a measure type are all refused.
            metadata(server, MetadataTypes.Member, "E02", CommandTypes.drop, mapOf("dimension" to "Entity"), "Sales")
            assertFalse(server.getCubeMetadata("Sales").contains("Qty"))
            assertEquals(listOf("E01"), server.getMembers("Sales", "Entity").map { it["name"] }.toList())
            TestCubes.write(server, "Sales", arrayOf(BigDecimal.ONE, "E01", "P1"))
            assertRes(String.format(Res.DimensionMetadataCommandException_3, "Sales", "Period")) {
                metadata(server, MetadataTypes.Dimension, "Period", CommandTypes.drop, cube = "Sales")
            }
            assertRes(String.format(Res.MemberMetadataCommandException_3, "Sales", "P2")) {
                metadata(server, MetadataTypes.Member, "P2", CommandTypes.drop, mapOf("dimension" to "Period"), "Sales")
            }
            assertRes(String.format(Res.MeasureMetadataCommandException_3, "Sales", "Amount")) {
                metadata(server, MetadataTypes.Measure, "Amount", CommandTypes.alter, mapOf("dataType" to "int32"), "Sales")
            }
        }
    }

    @Test
    fun fillsTheDefaultMemberOfADimensionAddedToACubeWithRows() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            // Adds E03 through E33, so Entity has 33 members and each of the 66 rows below gets
            // its own Entity/Period pair.
            for (i in 3..33) metadata(server, MetadataTypes.Member, "E%02d".format(i), CommandTypes.create, mapOf("dimension" to "Entity"), "Sales")
            // 66 rows: one full 64-row word of each key bitmap and part of the next
            TestCubes.write(server, "Sales", *Array(66) { arrayOf<Any?>(BigDecimal(it), "E%02d".format(it / 2 + 1), "P" + (it % 2 + 1)) })
            // Adding a dimension to a cube with rows is accepted when defaultMemberName names the
            // member that every existing row takes.
            metadata(server, MetadataTypes.Dimension, "Version", CommandTypes.create, mapOf("defaultMemberName" to "V0"), "Sales")
            // a second member, so the query reads the member bitmaps
            metadata(server, MetadataTypes.Member, "V1", CommandTypes.create, mapOf("dimension" to "Version"), "Sales")
            val rows = JsonHelper.mapper.readTree(TestCubes.query(server, "Sales", listOf("Entity", "Period", "Version"))).path("rows")
            // All 66 rows must read V0, including the two past the first 64.
            assertEquals(66, rows.count { it[2].asText() == "V0" })
            // Row 65 traced: 65/2+1 = 33 gives E33, and 65%2+1 = 2 gives P2.
            assertEquals("""["E33","P2","V0",65]""", rows[65].toString())
        }
    }

    @Test
    fun repairClearsAllRowsOrOnlyTheChosenValues() {
        OlapServer(TestCubes.newRoot()).use { server ->
            TestCubes.createSalesCube(server)
            // Three rows: a zero at E01/P1, 3 at E02/P1 and 7 at E02/P2.
            TestCubes.write(server, "Sales", arrayOf(BigDecimal("0.00"), "E01", "P1"), arrayOf(BigDecimal("3"), "E02", "P1"),
                arrayOf(BigDecimal("7"), "E02", "P2"))
            // P2 turns dynamic-calc, so its stored row becomes dynamic data
            metadata(server, MetadataTypes.Member, "P2", CommandTypes.alter,
                mapOf("dimension" to "Period", "storageType" to "DynamicCalc", "factors" to """[{"member":"P1"}]"""), "Sales")
            // ZeroValue removes the E01/P1 zero and DynamicValue removes the row under the now
            // dynamic P2, leaving only E02/P1 with 3.
            metadata(server, MetadataTypes.Cube, "Sales", CommandTypes.repair, mapOf("ZeroValue" to "true", "DynamicValue" to "true"), "Sales")
            assertEquals(1L, server.getRowCount("Sales"))
            assertTrue(TestCubes.query(server, "Sales", listOf("Entity")).contains("""[["E02",3]]"""))
            // ClearAll removes every row but leaves the dimension members in place.
            metadata(server, MetadataTypes.Cube, "Sales", CommandTypes.repair, mapOf("ClearAll" to "true"), "Sales")
            assertEquals(0L, server.getRowCount("Sales"))
            assertEquals(listOf("E01", "E02"), server.getMembers("Sales", "Entity").map { it["name"] }.toList())
        }
    }

    @Test
    fun convertsOldAndV2IndexFilesAndKeepsIdsAhead() {
        val root = TestCubes.newRoot()
        // Sets a custom property k=v, so the conversions below can be checked to keep cube
        // properties.
        OlapServer(root).use { TestCubes.createSalesCube(it); metadata(it, MetadataTypes.Cube, "Sales", CommandTypes.alter, mapOf("k" to "v"), "Sales") }
        // Each pair is an index.json layout and the cube id expected after loading it. The oldest
        // layout lists only names and yields id 1; the v2 layout carries id 7 explicitly.
        for ((json, id) in listOf("""{"cubes":["Sales"]}""" to 1, """{"type":"olap_metadata.v2","cubes":[{"id":7,"name":"Sales"}]}""" to 7)) {
            File(root, "index.json").writeText(json)
            OlapServer(root).use { server ->
                assertEquals(mapOf("name" to "Sales", "k" to "v"), server.getCubeProperties("Sales"))
                assertEquals(id, server.olapWorkspace.getCubeWorkspace("Sales").cubeId)
                // Opening the server rewrites the index in the v3 layout.
                assertTrue(File(root, "index.json").readText().contains("olap_metadata.v3"))
                // A new cube must get an id above the loaded one. It is dropped again so the next
                // pass starts with Sales alone.
                TestCubes.createSalesCube(server, "Budget")
                assertTrue(server.olapWorkspace.getCubeWorkspace("Budget").cubeId > id)
                metadata(server, MetadataTypes.Cube, "Budget", CommandTypes.drop, cube = "Budget")
            }
        }
    }
}
