package kd.bos.olapServer.replication

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kd.bos.olapServer.tools.Res

/**
 * The backup folder. Each record is a folder "T_<time>_<lsn>" (total) or
 * "I_<time>_<fromLsn>_<lsn>" (increment); names sort by time.
 */
class BackupUtil(private val backupPath: String, autoCreate: Boolean) {
    init {
        val dir = File(backupPath)
        if (autoCreate && !dir.exists() && !dir.mkdirs()) {
            throw Res.getRuntimeException(Res.BackupUtilExcetion_1, backupPath)
        }
    }

    fun getBackupRecords(): List<String> {
        val names = File(backupPath).list() ?: return emptyList()
        return names.filter { isTotal(it) || isIncrement(it) }.sortedBy { it.split('_')[1] }
    }

    fun getRecordPath(name: String): String = File(backupPath, name).path

    /**
     * Creates the folder of a new record and returns it.
     */
    fun createRecord(total: Boolean, fromLsn: Long, lsn: Long): File {
        val time = SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date())
        val name = if (total) "T_${time}_$lsn" else "I_${time}_${fromLsn}_$lsn"
        val dir = File(backupPath, name)
        if (!dir.mkdirs()) {
            throw Res.getRuntimeException(Res.BackupUtilExcetion_2, dir.path)
        }
        return dir
    }

    /**
     * The end LSN of the newest record; throws if there is none.
     */
    fun getLastLsn(): Long {
        val last = getBackupRecords().lastOrNull() ?: throw Res.getRuntimeException(Res.BackupUtilExcetion_3, backupPath)
        return getEndLsn(last)
    }

    /**
     * The records to restore for name: the last total at or before it, then the increments up to it.
     */
    fun getRecoveryChain(name: String): List<String> {
        val records = getBackupRecords()
        val index = records.indexOf(name)
        if (index < 0) throw Res.getRuntimeException(Res.BackupUtilExcetion_4, name)
        val totalIndex = (index downTo 0).firstOrNull { isTotal(records[it]) }
            ?: throw Res.getRuntimeException(Res.BackupUtilExcetion_5, name)
        return records.subList(totalIndex, index + 1)
    }

    companion object {
        fun isTotal(name: String) = name.startsWith("T_") && name.split('_').size == 3
        fun isIncrement(name: String) = name.startsWith("I_") && name.split('_').size == 4
        fun getEndLsn(name: String): Long = name.substringAfterLast('_').toLong()
    }
}
