package kd.bos.olapServer.backup.sequenceLog

import kd.bos.olapServer.tools.Res

/**
 * Log folder and file prefix. A file is named "<prefix>-<start>-<end><suffix>"; start > end marks
 * an empty file. Each log line is "id#<command json>".
 */
class SeqLogSetting(val rootPath: String, private val prefix: String) {

    /**
     * Start and end ids from a file name of this prefix, or null if the name is not one.
     */
    fun parseFileName(fileName: String, suffix: String): Pair<Long, Long>? {
        if (!fileName.startsWith("$prefix-") || !fileName.endsWith(suffix)) return null
        val parts = fileName.substring(prefix.length + 1, fileName.length - suffix.length).split('-')
        if (parts.size != 2) return null
        val s = parts[0].toLongOrNull() ?: return null
        val e = parts[1].toLongOrNull() ?: return null
        return Pair(s, e)
    }

    companion object {
        fun getFileName(prefix: String, s: Long, e: Long, suffix: String): String = "$prefix-$s-$e$suffix"

        fun parseLogLine(line: String): Pair<Long, String> {
            val index = line.indexOf('#')
            if (index <= 0) throw Res.getRuntimeException(Res.SeqLogSettingException_1, line)
            return Pair(parseId(line.substring(0, index), line), line.substring(index + 1))
        }

        fun parseLogId(line: String): Long {
            val index = line.indexOf('#')
            if (index <= 0) throw Res.getRuntimeException(Res.SeqLogSettingException_2, line)
            return parseId(line.substring(0, index), line)
        }

        private fun parseId(id: String, line: String): Long =
            id.trim().toLongOrNull() ?: throw Res.getRuntimeException(Res.SeqLogSettingException_3, line)
    }
}
