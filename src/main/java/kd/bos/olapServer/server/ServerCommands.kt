/*
 * Carries out the select, save and compute commands on one cube workspace. The three query entry
 * points share readRows. It builds a Query from the command's names, opens a query session and one
 * reader, and passes each row that has a measure value to a callback. writeQueryJson turns those
 * rows into one JSON object, which is written either to a string or to the caller's stream. The
 * save commands record the enterQueryLock state and hand the data to SaveCommandExecutor.
 * Computation is handed to ComputingCommandExecutor.
 */
package kd.bos.olapServer.server

import com.fasterxml.jackson.core.JsonGenerator

import java.io.BufferedReader
import java.io.OutputStream
import java.io.StringWriter

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.SaveCommandExecutor
import kd.bos.olapServer.tools.JsonHelper

import org.decimal4j.immutable.Decimal6f

// The commands OlapServer runs inside the cube's metadata read lock.

fun queryCommand(cubeWorkspace: CubeWorkspace, server: OlapServer, command: SelectCommandInfo): String {
    val writer = StringWriter()
    // Using the generator closes it, which writes its buffered output into the writer before
    // toString reads it.
    JsonHelper.mapper.createGenerator(writer).use { writeQueryJson(cubeWorkspace, command, it) }
    return writer.toString()
}

// Writes the same JSON as queryCommand; the stream is flushed, not closed.
fun queryStreamCommand(cubeWorkspace: CubeWorkspace, server: OlapServer, command: SelectCommandInfo, outStream: OutputStream) {
    // With AUTO_CLOSE_TARGET disabled, closing the generator leaves the caller's stream open.
    JsonHelper.mapper.createGenerator(outStream).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET).use {
        writeQueryJson(cubeWorkspace, command, it)
    }
    outStream.flush()
}

// One call per row: member names, then measure values.
fun queryConsumerCommand(cubeWorkspace: CubeWorkspace, server: OlapServer, command: SelectCommandInfo, consumer: (Array<Any?>) -> Unit) {
    // readRows reuses one array for every row, so each row is copied before the consumer can keep
    // it.
    readRows(cubeWorkspace, command) { consumer(it.clone()) }
}

fun writeCommand(context: CommandContext, cubeWorkspace: CubeWorkspace, saveInfo: SaveCommandInfo, reader: BufferedReader) {
    context.setTimeState(CommandExecuteState.enterQueryLock)
    SaveCommandExecutor(cubeWorkspace, saveInfo, reader).write()
}

fun writeIteratorCommand(context: CommandContext, cubeWorkspace: CubeWorkspace, saveInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any?>>) {
    context.setTimeState(CommandExecuteState.enterQueryLock)
    SaveCommandExecutor(cubeWorkspace, saveInfo, dataValuesList).write()
}

fun computeCommand(cubeWorkspace: CubeWorkspace, server: OlapServer, command: ComputingCommandInfo) {
    ComputingCommandExecutor(command, server.olapWorkspace, cubeWorkspace).run()
}

// {"dimensions":[...],"measures":[...],"rows":[[member..., value...],...]}
private fun writeQueryJson(cubeWorkspace: CubeWorkspace, command: SelectCommandInfo, gen: JsonGenerator) {
    gen.writeStartObject()
    gen.writeArrayFieldStart("dimensions")
    command.dimensions.forEach { gen.writeString(it) }
    gen.writeEndArray()
    gen.writeArrayFieldStart("measures")
    command.measures.forEach { gen.writeString(it) }
    gen.writeEndArray()
    gen.writeArrayFieldStart("rows")
    readRows(cubeWorkspace, command) { row ->
        gen.writeStartArray()
        for (cell in row) {
            // A Decimal6f is written as plain number text without trailing zeros. For example,
            // 1.500000 becomes 1.5, and 100.000000 becomes 100 instead of 1E+2.
            if (cell is Decimal6f) gen.writeNumber(cell.toBigDecimal().stripTrailingZeros().toPlainString()) else gen.writeObject(cell)
        }
        gen.writeEndArray()
    }
    gen.writeEndArray()
    gen.writeEndObject()
}

/**
 * Reads the selected rows into one reused array, skipping rows whose measures are all empty.
 * Unknown dimension, measure or member names throw.
 */
private fun readRows(cubeWorkspace: CubeWorkspace, command: SelectCommandInfo, action: (Array<Any?>) -> Unit) {
    val cube = cubeWorkspace.metadata
    val builder = QueryBuilder(cube)
    command.filters?.forEach { filter ->
        val dim = cube.dimensions.get(filter.dimension)
        builder.addFilter(dim, Array(filter.members.size) { dim.members.get(filter.members[it]) })
    }
    val query = builder.query
    // Dimensions are added before measures, which matches the order of the reader's fields. The
    // index split below depends on that order.
    command.dimensions.forEach { query.getDimensions().add(cube.dimensions.get(it)) }
    command.measures.forEach { query.getMeasures().add(cube.measures.get(it)) }

    // The session holds the read lock of every data folder until it is closed, and use releases it
    // even when the callback throws.
    cubeWorkspace.createQuerySession(query, false).use { session ->
        session.createReader().use { reader ->
            val fields = reader.getSelectFields()
            // The first dimSize fields are dimensions and the rest are measures. For example, 2
            // dimensions and 3 measures give dimFields 0 to 1, meaFields 2 to 4, and a row of 5
            // cells.
            val dimSize = command.dimensions.size
            val dimFields = Array(dimSize) { fields[it] as IDimensionSelectField }
            val meaFields = Array(fields.count - dimSize) { fields[dimSize + it] as IMeasureSelectField }
            val row = arrayOfNulls<Any?>(fields.count)
            while (reader.next()) {
                var empty = true
                for (i in meaFields.indices) {
                    // undefined marks a cell with no value and is written as null, the same as a
                    // stored null.
                    val value = meaFields[i].current.let { if (it === undefined) null else it }
                    row[dimSize + i] = value
                    if (value != null) empty = false
                }
                if (empty) continue
                // Member names are looked up only for rows that are passed on.
                for (i in dimFields.indices) {
                    // current is a member position, which is turned here into that member's name.
                    row[i] = dimFields[i].dimension.members[dimFields[i].current].name
                }
                // The same array is passed for every row, so the callback must copy it to keep it.
                action(row)
            }
        }
    }
}
