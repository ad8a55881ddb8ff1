package kd.bos.olapServer

import java.nio.file.Files
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.FixedDimension
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows

/** Shared test fixture: a server on a new folder and a small cube, built through the public API. */
object TestCubes {
    fun newRoot(): String = Files.createTempDirectory("olap").toString()

    fun metadata(server: OlapServer, type: MetadataTypes, name: String, action: CommandTypes,
                 properties: Map<String, String> = emptyMap(), cube: String = "") {
        server.updateMetadata(MetadataCommandInfo(type, name, action, properties), OlapSession(cube))
    }

    /** Cube [name] with dimensions Entity (E01, E02) and Period (P1, P2) and the decimal measure Amount. */
    fun createSalesCube(server: OlapServer, name: String = "Sales") {
        metadata(server, MetadataTypes.Cube, name, CommandTypes.create)
        for ((dim, members) in listOf("Entity" to listOf("E01", "E02"), "Period" to listOf("P1", "P2"))) {
            metadata(server, MetadataTypes.Dimension, dim, CommandTypes.create, cube = name)
            members.forEach { metadata(server, MetadataTypes.Member, it, CommandTypes.create, mapOf("dimension" to dim), name) }
        }
        metadata(server, MetadataTypes.Measure, "Amount", CommandTypes.create, cube = name)
    }

    /** Writes rows of (Amount, Entity, Period): measures come first. */
    fun write(server: OlapServer, cube: String, vararg rows: Array<Any?>) {
        val info = SaveCommandInfo(mutableListOf("Entity", "Period"), mutableListOf("Amount"), mutableListOf<FixedDimension>())
        server.write(info, rows.iterator(), OlapSession(cube))
    }

    /** Runs action and checks that it throws a RuntimeException with message expected (a Res text). */
    fun assertRes(expected: String, action: () -> Unit) =
        assertEquals(expected, assertThrows(RuntimeException::class.java) { action() }.message)

    fun query(server: OlapServer, cube: String, dimensions: List<String> = listOf("Entity", "Period"),
              filters: Map<String, List<String>> = emptyMap()): String {
        val select = SelectCommandInfo(dimensions.toMutableList(), mutableListOf("Amount"),
            filters.map { SelectCommandInfo.SelectFilter(it.key, it.value) }.toMutableList())
        return server.query(select, OlapSession(cube))
    }
}
