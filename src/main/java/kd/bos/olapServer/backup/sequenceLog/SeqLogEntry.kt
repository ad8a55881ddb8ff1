/*
 * Models the sequence log as entries covering id ranges: plain files whose range comes from their
 * names, LZMA packs of several files, and a directory that lists both. SeqLogDirectoryEntry.read
 * picks the entries from the one holding the requested id onward. It chains their readers, each
 * skipping to that id, so the caller sees one ordered stream of lines. create7zFile packs
 * consecutive files into a temp file and moves it into place atomically; resetEntries swaps in a
 * new entry list.
 */
package kd.bos.olapServer.backup.sequenceLog

import SevenZip.Compression.LZMA.Decoder
import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.SequenceInputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Collections
import kd.bos.olapServer.tools.Res

/**
 * One source of log lines holding ids start..end.
 */
abstract class SeqLogEntry(protected val setting: SeqLogSetting) {
    /**
     * Both ids count as inside the entry; the directory read keeps an entry whose end equals the
     * requested version.
     */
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
        // The suffix is everything from the last dot, so with prefix "cube" the name
        // "cube-5-9.log" gives suffix ".log" and range (5, 9).
        val range = setting.parseFileName(fileName, fileName.substring(fileName.lastIndexOf('.').coerceAtLeast(0)))
            ?: throw IllegalArgumentException(fileName)
        start = range.first
        end = range.second
    }

    override fun read(version: Long): ISeqLogReader {
        val reader = SeqLogFileReader(FileInputStream(path))
        // When version is at or below start, the first line already qualifies, so no skip is
        // needed.
        if (version > start) reader.skip(version)
        return reader
    }

    override fun toString(): String = path
}

/**
 * Several log files packed, in order, into one LZMA stream (.lzma layout: 5 property bytes, the
 * unpacked size as a little-endian long, then the data).
 */
class SeqLog7zEntry(val fileName: String, setting: SeqLogSetting, override val start: Long, override val end: Long) : SeqLogEntry(setting) {
    override fun read(version: Long): ISeqLogReader {
        val temp = File.createTempFile("seqlog_", ".log")
        try {
            DataInputStream(BufferedInputStream(FileInputStream(File(setting.rootPath, fileName)))).use { input ->
                val properties = ByteArray(5).also { input.readFully(it) }
                // The .lzma header holds the size little-endian, while readLong reads big-endian,
                // hence reverseBytes.
                val size = java.lang.Long.reverseBytes(input.readLong())
                val decoder = Decoder()
                // Rejects property bytes the decoder cannot use before any data is decoded.
                if (!decoder.SetDecoderProperties(properties)) throw RuntimeException(Res.CubeRecoveryException_5)
                BufferedOutputStream(FileOutputStream(temp)).use {
                    if (!decoder.Code(input, it, size)) throw RuntimeException(Res.CommonException_1)
                }
            }
            val reader = SeqLogFileReader(FileInputStream(temp))
            if (version > start) reader.skip(version)
            // Delegates reading to the file reader; close also deletes the unpacked temp file.
            return object : ISeqLogReader by reader {
                override fun close() {
                    reader.close()
                    temp.delete()
                }
            }
        } catch (ex: Exception) {
            // If unpacking or skipping throws, the temp file is removed here; on success it lives
            // until the reader is closed.
            temp.delete()
            throw ex
        }
    }

    companion object {
        fun create7zFile(source: Array<SeqLogFileEntry>, target: String, setting: SeqLogSetting): SeqLog7zEntry {
            // The temp file sits in the log folder itself, so the later move stays within one file
            // system, as ATOMIC_MOVE needs.
            val temp = File(setting.rootPath, "$target.tmp")
            DataOutputStream(BufferedOutputStream(FileOutputStream(temp))).use { out ->
                val encoder = Encoder()
                encoder.WriteCoderProperties(out)
                // The unpacked size is the sum of the source lengths, stored little-endian to
                // match what read expects.
                out.writeLong(java.lang.Long.reverseBytes(source.sumOf { File(it.path).length() }))
                // SequenceInputStream feeds the files back to back, so one LZMA stream holds them
                // in source order.
                SequenceInputStream(Collections.enumeration(source.map { BufferedInputStream(FileInputStream(it.path)) })).use {
                    encoder.Code(it, out, -1, -1, null)
                }
            }
            Files.move(temp.toPath(), Paths.get(setting.rootPath, target), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            // The range runs from the first source's start to the last source's end, so source
            // must be non-empty and ordered by id.
            return SeqLog7zEntry(target, setting, source.first().start, source.last().end)
        }
    }
}

/**
 * The log folder: every entry of the prefix, sorted by start.
 */
class SeqLogDirectoryEntry(private val setting: SeqLogSetting, private val fileSuffix: String, private val zipSuffix: String) {
    /**
     * Volatile so a reader sees the whole array set by resetEntries; read copies it once into a
     * local.
     */
    @Volatile
    var entries: Array<SeqLogEntry> = scan()
        private set

    private fun scan(): Array<SeqLogEntry> {
        // A missing or unreadable folder yields no entries.
        val files = File(setting.rootPath).listFiles() ?: return emptyArray()
        val list = ArrayList<SeqLogEntry>()
        for (f in files) {
            if (!f.isFile) continue
            val name = f.name
            if (name.endsWith(fileSuffix) && setting.parseFileName(name, fileSuffix) != null) {
                list.add(SeqLogFileEntry(name, setting))
            } else if (name.endsWith(zipSuffix)) {
                // A pack whose name does not parse is skipped, as is any file of another prefix or
                // suffix.
                val range = setting.parseFileName(name, zipSuffix) ?: continue
                list.add(SeqLog7zEntry(name, setting, range.first, range.second))
            }
        }
        // Sorting by start lets read chain entries in id order.
        list.sortBy { it.start }
        return list.toTypedArray()
    }

    fun resetEntries(entries: Array<SeqLogEntry>) {
        this.entries = entries
    }

    /**
     * Chains the entries from the one holding version to the last. The last file keeps the end it
     * was opened with in its name, so it is always read.
     */
    fun read(version: Long): ISeqLogReader {
        val all = entries
        // With entries 1-10, 11-20 and 21-25 and version 15, the first is dropped and the chain
        // reads 11-20, then 21-25.
        val from = all.filterIndexed { i, it -> it.end >= version || i == all.lastIndex }
        return ChainReader(from.iterator(), version)
    }

    private class ChainReader(private val rest: Iterator<SeqLogEntry>, private val version: Long) : ISeqLogReader {
        private var current: ISeqLogReader? = null

        override fun hasNext(): Boolean {
            while (true) {
                val c = current
                // When the open reader runs dry it is closed, and the next entry is opened only
                // then.
                if (c != null && c.hasNext()) return true
                c?.close()
                current = null
                if (!rest.hasNext()) return false
                // Every entry gets the same version; one that starts above it does no skipping.
                current = rest.next().read(version)
            }
        }

        override fun next(): String {
            if (!hasNext()) throw NoSuchElementException()
            return current!!.next()
        }

        /**
         * Only the currently open reader needs closing; entries not yet reached were never opened.
         */
        override fun close() {
            current?.close()
            current = null
        }
    }
}
