/*
 * Coordinates the sequence log in one directory. One SeqLogFileWriterManager receives records,
 * closed files are grouped into 7z archives on a background pool, and SeqLogDirectoryEntry lists
 * every file and archive for readers. Records pass through FaultToleranceCustomer, whose callback
 * splits the current file at each per-file boundary and then writes. _lock keeps readers out while
 * the entry list and files change, and _zipLock lets close wait for running zip tasks.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.max

import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.computingEngine.thread.DefaultThreadFactory

/**
 * @param rootPath 日志文件目录(根目录), eg: "D:\data\logs"
 * @param filePrefix 日志文件前缀
 * @param fileSuffix 日志文件后缀，eg：".log"
 * @param zipSuffix 压缩包文件后缀，eg：".7z"
 * @param fileMaxNumber 单文件最大条目数
 * @param zipFilesCount 多少个日志文件组成一个日志包
 * @param faultToleranceSize 容错区大小
 * @param threadPool 线程池
 */
class SeqLogWriter(
    private val rootPath: String,
    private val filePrefix: String,
    fileSuffix: String,
    private val zipSuffix: String,
    private val fileMaxNumber: Long,
    private val zipFilesCount: Int,
    faultToleranceSize: Int,
    private val threadPool: ExecutorService=defaultZipThreadPool
) : Closeable {
    
    private val setting = SeqLogSetting(rootPath, filePrefix)
    internal val reader = SeqLogDirectoryEntry(setting, fileSuffix, zipSuffix)
    private val _candidateFileList: MutableList<SeqLogFileEntry> = ArrayList()
    private val _zipLock = ReentrantReadWriteLock()
    private val _lock = ReentrantReadWriteLock()
    private val _logWriter: SeqLogFileWriterManager
    private val _cacheWriter: FaultToleranceCustomer<Any>
    companion object{
        // The pool has at least four threads, with an unbounded queue; core threads also time out
        // after one idle second, so the pool empties when no zip work is queued.
        private val defaultZipThreadPool = ThreadPoolExecutor(
            max(4, availableProcessors / 8) ,
            max(4, availableProcessors / 8),
            1000,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            DefaultThreadFactory("SeqLogZipThread-"))
            .apply { allowCoreThreadTimeOut(true) }

        // Encodes a plain string with its id into a buffer and sends it through the same write
        // path.
        fun SeqLogWriter.writeString(id: Long, commandStr: String) {
            write(id, LogMessage.commandToByteBuffer(null,id,commandStr))
        }
    }
    init {
        val entries = reader.entries
        _logWriter = getOrCreateWriter(entries, fileSuffix)
        // Closed plain log files left from earlier runs are batched by zipFilesCount and 7z
        // entries are skipped; a partial batch stays in _candidateFileList for later splits to
        // complete.
        for (i in entries.indices) {
            // The writer's file, the last entry, is never queued for zipping at startup.
            if (i >= reader.entries.size - 1) break
            if (entries[i] is SeqLogFileEntry) {
                _candidateFileList.add(entries[i] as SeqLogFileEntry)
                if (_candidateFileList.size >= zipFilesCount) {
                    zipFile(
                        _candidateFileList.toTypedArray(),
                        SeqLogSetting.getFileName(filePrefix, s = _candidateFileList[0].start, e = _candidateFileList.last().end, zipSuffix),
                        setting
                    )
                    _candidateFileList.clear()
                }
            }
        }
        // Numbering continues at the id after the writer's current end; this callback is the only
        // place records reach _logWriter.
        _cacheWriter = FaultToleranceCustomer(faultToleranceSize, _logWriter.end + 1) { id, cmdData ->
            if (_logWriter.needSplit) {
                splitFileAndZip()
            }
            _logWriter.write(id, cmdData)
        }
    }

    /**
     * With fileMaxNumber 1000, an end of 999 or 1999 gives true, so the next record starts a fresh
     * file at 1000 or 2000.
     */
    private val SeqLogEntry.needSplit get() = this.end % this@SeqLogWriter.fileMaxNumber == (this@SeqLogWriter.fileMaxNumber - 1)

    private fun getOrCreateWriter(entries: Array<SeqLogEntry>, fileSuffix: String): SeqLogFileWriterManager {
        var curEntry = entries.lastOrNull()
        var curWriter = curEntry?.let { it as? SeqLogFileEntry }?.run {
            // The last file is resumed only when it is a plain file short of a full block:
            // fileMaxNumber 1000, start 1000, end 1500 gives 500 < 999, and the writer takes that
            // entry's slot.
            if ((end - start) % fileMaxNumber < fileMaxNumber - 1)
                SeqLogFileWriterManager(rootPath, start, end, filePrefix,fileSuffix,path).apply {
                    entries[entries.lastIndex] = this
                    reader.resetEntries(entries)
                }
            else null
        }
        if (curWriter == null) {
            // Otherwise a new empty file starts after the last known end, or at 1 when the
            // directory holds nothing.
            val end = curEntry?.end ?:0L
            curWriter = SeqLogFileWriterManager(rootPath, end + 1, end, filePrefix,fileSuffix)
            reader.resetEntries(entries + curWriter)
        }
        return curWriter
    }

    fun read(version: Long): ISeqLogReader {
        // The read lock stays held until the returned reader is closed, so splits and zip swaps
        // wait for open readers; it is released here only when opening fails.
        val readLock = _lock.readLock()
        readLock.lock()
        return try {
            val reader = this.reader.read(version)
            SeqLogReader(reader, readLock)
        } catch (ex: Exception) {
            readLock.unlock()
            throw ex
        }
    }

    fun write(id: Long, commandData: Any) {
        _cacheWriter.deal(id,commandData)
    }

    private fun splitFileAndZip() {
        // An empty file, whose end is below its start, is not split.
        if (_logWriter.end < _logWriter.start) return
        _lock.write {
            // the file is split under the write lock, so no open reader loses its records
            val addElem = _logWriter.splitFile()
            _candidateFileList.add(addElem)
            // the split-off file takes the writer's old slot; the writer moves to the end
            val newEntries = reader.entries + _logWriter
            newEntries[newEntries.size - 2] = addElem
            reader.resetEntries(newEntries)
        }
        if (_candidateFileList.size >= zipFilesCount) {
            zipFile(
                _candidateFileList.toTypedArray(),
                SeqLogSetting.getFileName(filePrefix, s = _candidateFileList[0].start, e = _candidateFileList.last().end, zipSuffix),
                setting
            )
            _candidateFileList.clear()
        }
    }

    @Volatile
    private var _stopZip = false
    private fun zipFile(source: Array<SeqLogFileEntry>, target: String, setting: SeqLogSetting) {
        if (_stopZip) return
        threadPool.submit {
            // _stopZip is checked at submit, at task start and again under the read lock, so tasks
            // still queued at close return without work.
            if (_stopZip) return@submit
            _zipLock.read {
                try {
                    if (_stopZip) return@read
                    // Compression runs before _lock is taken, so readers and writes are held up
                    // only while the list is swapped and the sources deleted.
                    val addEntry = SeqLog7zEntry.create7zFile(source, target, setting)
                    _lock.write {
                        reader.resetEntries(reader.entries.toMutableList().also { list ->
                            list.removeAll(source)
                            list += addEntry
                            // The archive replaces its source files in the list, and sorting by
                            // start restores range order.
                            list.sortBy { it.start }
                        }.toTypedArray())
                        for (entry in source) {
                            if (!File(entry.path).delete()) throw IllegalArgumentException("delete ${entry.path} failed")
                        }
                    }
                } catch (e: Exception) {
                    // Failures are printed and not rethrown; if archive creation fails, the
                    // sources remain listed as plain files.
                    println("do ${source.contentToString()} zip to $target failed. ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }

    fun flush() {
        _cacheWriter.flush()
        _logWriter.flush()
    }

    override fun close() {
        _cacheWriter.flush()
        _logWriter.flush()
        // A full file is sealed and queued for zipping before the writer closes.
        if (_logWriter.needSplit)
            splitFileAndZip()
        _logWriter.close()
        _stopZip = true
        // Taking the write lock waits up to 120 seconds for zip tasks holding the read lock; it is
        // released at once, and on timeout close returns anyway.
        if (_zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)) {
            _zipLock.writeLock().unlock()
        }
    }

    /**
     * Each reader returned by read must be closed exactly once, since its close releases the read
     * lock it holds.
     */
    private class SeqLogReader(private val realReader: ISeqLogReader, private val lock: Lock) : ISeqLogReader {
        override fun close() {
            realReader.close()
            lock.unlock()
        }

        override fun hasNext(): Boolean = realReader.hasNext()

        override fun next(): String = realReader.next()
    }
}
