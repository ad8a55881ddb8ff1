package kd.bos.olapServer.backup.sequenceLog

import java.io.File
import java.io.FileInputStream
import java.nio.file.Paths

/**
 * One source of log lines holding ids start..end.
 */
abstract class SeqLogEntry(protected val setting: SeqLogSetting) {
    abstract val start: Long
    abstract val end: Long

    /**
     * A reader placed at the first line whose id is >= version.
     */
    abstract fun read(version: Long): ISeqLogReader
}

/**
 * A plain log file; start and end come from its name.
 */
class SeqLogFileEntry(val fileName: String, setting: SeqLogSetting) : SeqLogEntry(setting) {
    override val start: Long
    override val end: Long
    val path: String = Paths.get(setting.rootPath, fileName).toString()

    init {
        val range = setting.parseFileName(fileName, fileName.substring(fileName.lastIndexOf('.').coerceAtLeast(0)))
            ?: throw IllegalArgumentException(fileName)
        start = range.first
        end = range.second
    }

    override fun read(version: Long): ISeqLogReader {
        val reader = SeqLogFileReader(FileInputStream(path))
        if (version > start) reader.skip(version)
        return reader
    }

    override fun toString(): String = path
}

/**
 * Several log files packed into one 7z archive.
 */
class SeqLog7zEntry(val fileName: String, setting: SeqLogSetting, override val start: Long, override val end: Long) : SeqLogEntry(setting) {
    override fun read(version: Long): ISeqLogReader = TODO("cube backup")

    companion object {
        fun create7zFile(source: Array<SeqLogFileEntry>, target: String, setting: SeqLogSetting): SeqLog7zEntry = TODO("cube backup")
    }
}

/**
 * The log folder: every entry of the prefix, sorted by start.
 */
class SeqLogDirectoryEntry(private val setting: SeqLogSetting, private val fileSuffix: String, private val zipSuffix: String) {
    @Volatile
    var entries: Array<SeqLogEntry> = scan()
        private set

    private fun scan(): Array<SeqLogEntry> {
        val files = File(setting.rootPath).listFiles() ?: return emptyArray()
        val list = ArrayList<SeqLogEntry>()
        for (f in files) {
            if (!f.isFile) continue
            val name = f.name
            if (name.endsWith(fileSuffix) && setting.parseFileName(name, fileSuffix) != null) {
                list.add(SeqLogFileEntry(name, setting))
            } else if (name.endsWith(zipSuffix)) {
                val range = setting.parseFileName(name, zipSuffix) ?: continue
                list.add(SeqLog7zEntry(name, setting, range.first, range.second))
            }
        }
        list.sortBy { it.start }
        return list.toTypedArray()
    }

    fun resetEntries(entries: Array<SeqLogEntry>) {
        this.entries = entries
    }

    /**
     * Chains the entries from the one holding version to the last.
     */
    fun read(version: Long): ISeqLogReader {
        val from = entries.filter { it.end >= version }
        return ChainReader(from.iterator(), version)
    }

    private class ChainReader(private val rest: Iterator<SeqLogEntry>, private val version: Long) : ISeqLogReader {
        private var current: ISeqLogReader? = null

        override fun hasNext(): Boolean {
            while (true) {
                val c = current
                if (c != null && c.hasNext()) return true
                c?.close()
                current = null
                if (!rest.hasNext()) return false
                current = rest.next().read(version)
            }
        }

        override fun next(): String {
            if (!hasNext()) throw NoSuchElementException()
            return current!!.next()
        }

        override fun close() {
            current?.close()
            current = null
        }
    }
}
