/*
 * Appends commands to one open sequence-log file and tracks the id range [start, end] it covers;
 * an end below start means the file is still empty. write sends records to a SeqLogFileWriter and
 * raises end. read flushes first, so a SeqLogFileReader on the same file sees every buffered
 * record. splitFile seals the current file under a start-end name and reopens an empty one after
 * it.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.file.Paths
import kotlin.math.max

/**
 * @Description 单个日志文件管理器
 * @param logDirectory 日志目录(根目录), eg: "D:\data\logs"
 * @param start 开始版本（编号里程碑）
 * @param end 结束版本（编号里程碑）
 * @param filePrefix 日志文件前缀
 * @param fileSuffix 日志文件后缀，eg：".log"
 * @param filePath  日志文件路径，默认由 logDirectory、start、end、filePrefix、fileSuffix 计算所得；续写已有日志文件时需指定
 */
class SeqLogFileWriterManager(
    private val logDirectory: String,
    start: Long,
    end: Long,
    private val filePrefix: String,
    private val fileSuffix: String,
    filePath: String = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, start, end, fileSuffix)).toString()
) : SeqLogEntry(SeqLogSetting(logDirectory, filePrefix)), Closeable {
    
    private var _file = File(filePath)
    override var start = start
        private set
    override var end = end
        private set

    private var _writer = SeqLogFileWriter(_file)

    fun write(id: Long, command: Any) {
        if (id <= 0) throw IllegalArgumentException("id($id) must >= 0")
        _writer.write(command)
        // end never goes down: with end 10, id 7 leaves it at 10, while id 12 makes it 12.
        end = max(end, id)
    }

    override fun read(version: Long): ISeqLogReader {
        flush()
        if (version > end) throw IllegalArgumentException("Should not read $_file.")
        val reader = SeqLogFileReader(FileInputStream(_file))
        // Reading from start needs no skip; a later version makes the reader skip ahead to it.
        if (version > start) reader.skip(version)
        return reader
    }

    fun splitFile(): SeqLogFileEntry {
        flush()
        _writer.close()
        val result = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, start, end, fileSuffix)).toFile()
        if (!_file.renameTo(result)) throw IllegalArgumentException("$_file rename to $result failed!")
        // The new file opens empty: end 999 gives start 1000, and its name is built from (1000,
        // 999).
        start = end + 1
        _file = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, start, end, fileSuffix)).toFile()
            _writer = SeqLogFileWriter(_file)
        return SeqLogFileEntry(result.name, SeqLogSetting(logDirectory, filePrefix))
    }

    fun flush() {
        _writer.flush()
    }

    override fun close() {
        _writer.close()
    }
}
