/*
 * Runs the example end to end on a temporary folder and prints each step. It creates a Sales cube
 * with metadata commands, writes two rows and queries them. It then computes P2 from P1 with a Fel
 * expression and lists Entity members through a function. Last, it backs the cube up into memory
 * and recovers it under another name. Every call uses one session on Sales, except recovery.
 * Recovery uses a session with no cube and names its target in RecoveryCommandInfo.
 */
package kd.bos.olapServer.example

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.FixedDimension
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession

/** The README's example: a server on a new folder, driven through its public API. */
fun main() {
    val root = Files.createTempDirectory("olap-example").toString()
    OlapServer(root).use { server ->
        val sales = OlapSession("Sales")
        // Every call is a create against the Sales session, so the cube has to be made first for
        // the dimensions, members and measure that follow.
        fun metadata(type: MetadataTypes, name: String, properties: Map<String, String> = emptyMap()) =
            server.updateMetadata(MetadataCommandInfo(type, name, CommandTypes.create, properties), sales)

        metadata(MetadataTypes.Cube, "Sales")
        metadata(MetadataTypes.Dimension, "Entity")
        listOf("E01", "E02").forEach { metadata(MetadataTypes.Member, it, mapOf("dimension" to "Entity")) }
        metadata(MetadataTypes.Dimension, "Period")
        listOf("P1", "P2").forEach { metadata(MetadataTypes.Member, it, mapOf("dimension" to "Period")) }
        metadata(MetadataTypes.Measure, "Amount")
        println("cubes: ${server.getCubes()}")

        // a row is the measures, then the members
        val save = SaveCommandInfo(mutableListOf("Entity", "Period"), mutableListOf("Amount"), mutableListOf<FixedDimension>())
        // Each row is (Amount, Entity, Period): 120.5 for E01 P1 and 80 for E02 P1.
        server.write(save, listOf<Array<Any?>>(arrayOf(120.5, "E01", "P1"), arrayOf(80, "E02", "P1")).iterator(), sales)
        println("rows written: ${server.getRowCount("Sales")}")

        val select = SelectCommandInfo(mutableListOf("Entity", "Period"), mutableListOf("Amount"), mutableListOf())
        println("query: ${server.query(select, sales)}")

        // P2 = P1 * 1.1 for every entity
        server.computing(ComputingCommandInfo("Period", "Amount", emptyMap(),
            mutableListOf(FelLambdaExpression("P2", "round(v('P1') * 1.1, 2)"))), sales)
        println("after computing: ${server.query(select, sales)}")

        val names = server.executeFunction(FunctionCommandInfo("MetadataNames", mapOf("type" to "member", "dimension" to "Entity")), sales)
        println("function MetadataNames: ${names["names"]}")

        // The backup goes into an in-memory stream whose bytes then feed recovery.
        val backup = ByteArrayOutputStream().also { server.backup(BackupCommandInfo(), sales, it) }.toByteArray()
        println("backup: ${backup.size} bytes")
        server.recovery(RecoveryCommandInfo("SalesCopy"), OlapSession(), ByteArrayInputStream(backup))
        // The same select is reused against the recovered SalesCopy cube.
        println("recovered SalesCopy: ${server.query(select, OlapSession("SalesCopy"))}")
    }
}
