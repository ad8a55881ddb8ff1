/*
 * Maps LSNs onto 16 MiB redo segment files and moves through them in order. The base class opens
 * the segment holding the start LSN and tracks where the next one begins; subclasses call
 * switchFile when their position reaches it. ReadedRedoFile reads received pages one at a time and
 * advances the slave context's read LSN. TransferredRedoFile streams written bytes to a socket up
 * to the master's write LSN.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.SocketChannel
import java.nio.file.OpenOption
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kd.bos.olapServer.tools.Res

/**
 * The redo segment file holding startLSN; switchFile() moves to the next segment.
 */
abstract class RedoFile(startLSN: Long, private val redoPath: String, private vararg val options: OpenOption) : Closeable {
    protected var fd: FileChannel
    /**
     * E.g. startLSN 0x1002000 opens segment 0x1000000 and sets this to 0x2000000.
     */
    protected var nextFileLsn: Long = LSNUtil.fileLSN(startLSN) + LSNUtil.fileSize
        private set
    private var closed = false

    init {
        val dir = File(redoPath)
        if (!dir.exists() && !dir.mkdirs()) {
            throw Res.getRuntimeException(Res.RedoFileException_1, redoPath)
        }
        fd = open(LSNUtil.fileLSN(startLSN))
    }

    private fun open(fileLsn: Long): FileChannel {
        val file = Paths.get(redoPath, LSNUtil.getFileName(fileLsn))
        return try {
            FileChannel.open(file, *options)
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.RedoFileException_2, e, file.toString())
        }
    }

    protected fun switchFile() {
        // Flushes the old segment's content, though not its metadata, before it is closed and the
        // next one opened.
        fd.force(false)
        fd.close()
        fd = open(nextFileLsn)
        nextFileLsn += LSNUtil.fileSize
    }

    override fun close() {
        if (closed) return
        closed = true
        fd.close()
    }

    companion object {
        const val Extension = ".redo"
    }
}

/**
 * Reads the received pages from nextReadPage up to nextWritePage.
 */
class ReadedRedoFile(path: String, private val context: SlaveLSNContext) :
    RedoFile(context.nextReadPage, path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE),
    Iterator<ReadedRedoPage> {

    override fun hasNext(): Boolean = context.nextReadPage < context.nextWritePage

    override fun next(): ReadedRedoPage {
        val lsn = context.nextReadPage
        if (lsn == nextFileLsn) {
            switchFile()
        }
        val page = ReadedRedoPage()
        val position = LSNUtil.getPageStartPosition(lsn)
        // A positional read can return fewer bytes than asked, so it loops; reaching end of file
        // leaves the buffer short and fails the check below.
        while (page.buffer.hasRemaining()) {
            if (fd.read(page.buffer, position + page.buffer.position()) < 0) break
        }
        // The page must be complete and carry its own LSN in its header; on failure nextReadPage
        // is not advanced.
        require(!page.buffer.hasRemaining() && page.pageLSN == lsn) { "redo page $lsn is invalid" }
        page.buffer.clear()
        context.nextReadPage = LSNUtil.nextPageLSN(lsn)
        return page
    }
}

/**
 * Sends the written redo from startLSN to an async slave's non-blocking channel.
 */
class TransferredRedoFile(startLSN: Long, path: String, private val context: MasterLSNContext) :
    RedoFile(startLSN, path, StandardOpenOption.READ) {
    private var sendLsn = startLSN

    /**
     * Sends what is written and not yet sent; false when nothing was sent.
     */
    fun transferTo(channel: SocketChannel): Boolean {
        val written = context.nextWritePage
        if (sendLsn >= written) return false
        if (sendLsn == nextFileLsn) {
            switchFile()
        }
        // Sends at most to the end of the open segment; the rest goes out after a later call
        // switches files. A non-blocking transfer can send fewer bytes, so sendLsn advances by the
        // real count.
        val end = minOf(written, nextFileLsn)
        val count = fd.transferTo(LSNUtil.getPageStartPosition(sendLsn), end - sendLsn, channel)
        sendLsn += count
        return count > 0
    }
}
