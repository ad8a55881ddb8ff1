/*
 * Writes and restores whole-server backup records through BackupUtil. Each backup method creates
 * its record folder first and deletes it if any copy fails, so a failed backup leaves no partial
 * record. recovery takes the chain ending at the chosen record and restores its total record. It
 * then gathers the increments' redo segments into one temporary folder, replays them, and rewrites
 * lsn.control with start and end both set to the reached LSN.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Whole-server backup: a total record holds one <cube>.backup per cube and index.json; an
 * increment holds the redo segments since the previous record. Recovery restores a total and
 * replays the increments after it.
 */
class OlapBackupRecover(private val olap: OlapWorkspace, private val conf: ReplicationConf) {
    private val util by lazy { BackupUtil(conf._node.backupPath, true) }

    fun totalBackup(lsn: Long) {
        val dir = util.createRecord(true, lsn, lsn)
        try {
            olap.backupOlap(dir.path)
            Files.copy(Paths.get(olap.rootPath, indexFile), Paths.get(dir.path, indexFile), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            dir.deleteRecursively()
            throw e
        }
    }

    fun incrementBackup(lsn: Long) {
        val from = util.getLastLsn()
        val dir = util.createRecord(false, from, lsn)
        try {
            // Walks from the segment holding the previous record's end through the one holding
            // lsn, skipping missing files; e.g. from 0x1800000 with lsn 0x3000010 it visits
            // 0x1000000, 0x2000000 and 0x3000000.
            var fileLsn = LSNUtil.fileLSN(from)
            while (fileLsn <= lsn) {
                val name = LSNUtil.getFileName(fileLsn)
                val source = File(conf._node.redoPath, name)
                if (source.exists()) {
                    Files.copy(source.toPath(), Paths.get(dir.path, name))
                }
                fileLsn += LSNUtil.fileSize
            }
        } catch (e: Exception) {
            dir.deleteRecursively()
            throw e
        }
    }

    /**
     * path is a record folder; its total record is restored and the increments up to it replayed.
     */
    fun recovery(path: String) {
        val record = File(path)
        val util = BackupUtil(record.parent ?: conf._node.backupPath, false)
        val chain = util.getRecoveryChain(record.name)
        olap.recoveryOlap(util.getRecordPath(chain[0]))
        var end = BackupUtil.getEndLsn(chain[0])
        if (chain.size > 1) {
            val redoDir = Files.createTempDirectory("olap_redo").toFile()
            try {
                // A segment named in several increments is copied from each in turn, and the copy
                // from the later increment replaces the earlier one.
                for (name in chain.subList(1, chain.size)) {
                    File(util.getRecordPath(name)).listFiles()?.forEach {
                        Files.copy(it.toPath(), Paths.get(redoDir.path, it.name), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
                val last = chain.last()
                ReplicationManager.replayRedo(ControlConfig(end, BackupUtil.getEndLsn(last)), redoDir.path)
                end = BackupUtil.getEndLsn(last)
            } finally {
                redoDir.deleteRecursively()
            }
        }
        ControlConfig(end, end).save(Paths.get(olap.rootPath, "lsn.control").toString())
    }

    companion object {
        private const val indexFile = "index.json"
    }
}
