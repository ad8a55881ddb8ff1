/*
 * Rebuilds a cube that must not yet exist, by optionally restoring a backup snapshot and then
 * replaying the command log from the next transaction id onward. rebuildCube picks the start id,
 * opens the log reader and passes its lines to CommandIterator, which turns them into id, command
 * and optional save payload. rebuildCubeByLog feeds each element to a FaultToleranceCustomer,
 * whose callback sends it through executeCmd to the metadata, computing or save executor.
 */
package kd.bos.olapServer.backup

import java.io.DataInputStream
import java.io.InputStream

import kd.bos.olapServer.backup.sequenceLog.FaultToleranceCustomer
import kd.bos.olapServer.backup.sequenceLog.SeqLogDirectoryEntry
import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.SaveCommandExecutor
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class RecoveryMixTransactionLog(
    private val olapWorkspace: OlapWorkspace,
    private val cubeName: String,
    private val rootPath: String,
    private val inputStream: InputStream?,
    private val logRootPath: String,
    private val logPrefix: String = "commands",
    private val logSuffix: String = ".log",
    private val logZSuffix: String = ".logz"
) {

    fun rebuildCube() {

        // Replay only builds into an empty slot, so an existing cube with this name stops the
        // rebuild before anything is written.
        if (olapWorkspace.tryGet(cubeName) != null) {
            throw Res.getRuntimeException(Res.CubeMetadataCommandException_2, cubeName)
        }
        val recoveryVersionId = if (inputStream != null) {
            CubeRecovery(olapWorkspace, cubeName, rootPath, DataInputStream(inputStream)).recovery()
            olapWorkspace.getCubeWorkspace(cubeName).let { cubeWorkspace ->
                val versionId = cubeWorkspace.transactionManager.lastCommittedTransactionId + 1
                // A last committed id of -1 or lower yields a start below 1 and is rejected.
                if (versionId < 1) {
                    throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_4, versionId)
                }
                versionId
            }
        } else {
            // Without a snapshot the whole log is replayed from id 1.
            1L
        }
        SeqLogDirectoryEntry(SeqLogSetting(logRootPath, logPrefix), logSuffix, logZSuffix).read(recoveryVersionId)
            .use { reader ->
                rebuildCubeByLog(cubeName, CommandIterator(reader), recoveryVersionId)
            }
    }

    private fun rebuildCubeByLog(cubeName: String, transactionItr: CommandIterator, startVersion: Long) {
        // The cube workspace is looked up again for each command, so it reflects what earlier
        // replayed commands left and is null while no cube of that name exists.
        val customer = FaultToleranceCustomer<CommandElem>(10, startVersion,
            { _, ele ->
                val cubeWorkspace = olapWorkspace.tryGet(cubeName)
                executeCmd(olapWorkspace, cubeWorkspace, ele.command, ele.saveData)
            }
        )
        while (transactionItr.hasNext()) {
            transactionItr.next().let { elem ->
                customer.deal(elem.id, elem)
            }
        }
    }

    private fun executeCmd(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: CommandInfo,
        value: String?
    ) {
        when (command) {
            is MetadataCommandInfo -> {
                MetadataCommandExecutor(command, olapWorkspace, cubeWorkspace).run()
            }
            is ComputingCommandInfo -> {
                // Computing and save commands need an existing cube; a null workspace here fails
                // with a plain NullPointerException.
                if (cubeWorkspace == null) throw NullPointerException()
                ComputingCommandExecutor(
                    command,
                    olapWorkspace,
                    cubeWorkspace
                ).run()
            }
            is SaveCommandInfo -> {
                if (value == null) {
                    throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_1)
                }
                // The payload is the newline-joined block that followed the save command in the
                // log, read back as a character stream.
                value.reader().buffered().use { valueReader ->
                    if (cubeWorkspace == null) throw NullPointerException()
                    SaveCommandExecutor(cubeWorkspace, command, valueReader).write()
                }
            }
            else -> {
                throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_2, command)
            }
        }
    }

    private data class CommandElem(val id: Long, val command: CommandInfo, val saveData: String?)

    /**
     * Each hasNext call reads ahead one element and caches it in elem, while next only returns
     * that cache, so hasNext must run before every next call; calling next twice in a row yields
     * the same element.
     */
    private class CommandIterator(val lines: Iterator<String>) : Iterator<CommandElem> {

        private var elem: CommandElem? = null

        override fun hasNext(): Boolean {
            while (true) {
                if (!lines.hasNext()) {
                    return false
                }
                val line = lines.next()
                if (line.isBlank()) {
                    continue
                }
                try {
                    // The line splits into the sequence id and the command JSON, which
                    // JsonHelper.mapper turns into a CommandInfo.
                    val idAndJson = SeqLogSetting.parseLogLine(line)
                    val commandId = idAndJson.first
                    val command = JsonHelper.mapper.readValue(idAndJson.second, CommandInfo::class.java)
                    // For a save command the following lines are consumed as its payload before
                    // returning, so the next hasNext starts at the next entry.
                    elem = CommandElem(
                        commandId,
                        command,
                        if (command is SaveCommandInfo) readSaveValue() else null
                    )
                    return true
                } catch (e: RuntimeException) {
                    // Any parse failure is rethrown with its message and the offending log line
                    // attached.
                    throw Res.getRuntimeException(
                        Res.RecoveryMixTransactionLogException_3, e, *arrayOf("" + e.message + ':' + line)
                    )
                }
            }
        }

        override fun next(): CommandElem {
            return elem ?: throw Res.getRuntimeException(Res.CommonException_9)
        }

        // Collects the save data lines that follow a save command, up to the next blank line.
        private fun readSaveValue(): String {
            val dataValues = StringBuilder()
            while (true) {
                if (!lines.hasNext()) return dataValues.toString()
                val line = lines.next()
                // Every kept line gets a trailing newline, so lines a and b become "a\nb\n".
                if (line.isBlank()) return dataValues.toString()
                else dataValues.append(line).appendLine()
            }
        }

    }

}
