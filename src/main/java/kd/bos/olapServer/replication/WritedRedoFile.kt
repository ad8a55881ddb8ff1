/*
 * Appends redo pages to segment files in one directory, placing each page at the byte offset
 * derived from its LSN. Construction opens the segment for the context's nextWritePage. It rejects
 * a directory whose newest segment extends past that LSN, and it removes segments older than the
 * retention window. When a write reaches the next segment's first LSN, the file is switched and
 * the one segment that falls out of the window is deleted. The caller advances
 * context.nextWritePage after each write.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

import kd.bos.olapServer.tools.Res

import kotlin.io.walk
import kotlin.text.substringBefore

class WritedRedoFile : RedoFile {
    //内部保存路径
    private val path: String
    //自动删除过期的日志文件
    private val keepSegments: Int

    private val context: LSNContext

    constructor(path: String, context: LSNContext, keepSegments: Int) : super(context.nextWritePage, path, StandardOpenOption.CREATE, StandardOpenOption.APPEND) {
        this.path = path
        this.keepSegments = keepSegments
        this.context = context
        checkInitLSN()
        clearPast()
    }

    fun writePage(page: RedoPage): Boolean {
        val dataSize = page.buffer.position()
        // flip sets the limit to the written size and rewinds, so the write below stores exactly
        // dataSize bytes.
        page.buffer.flip()

        if (context.nextWritePage == nextFileLsn) {
            // Switching before writing puts the first page of each segment into the new file.
            switchFile()
            deleteExpired()
        }

        //校验文件是否连续
        while (this.fd.size() < LSNUtil.getPageStartPosition(context.nextWritePage)) {
            fd.write(page.buffer.duplicate(), fd.size())   //复制操作避免对本身的状态操作
        }
        val writeSize = fd.write(page.buffer, LSNUtil.getPageStartPosition(context.nextWritePage))
        require(writeSize == dataSize)
        return true
    }

    //删除过期的日志文件
    private fun deleteExpired() {
        // A keepSegments of zero or less keeps every segment.
        if (keepSegments <= 0)
            return

        val deleteFileLsn = LSNUtil.prevFileLSN(context.nextWritePage, keepSegments)
        // -1 means there are not yet enough earlier segments to drop one.
        if (deleteFileLsn == -1L)
            return

        val deleteFile = Paths.get(this.path, LSNUtil.getFileName(deleteFileLsn)).toFile()
        if (deleteFile.exists()) {
            deleteFile.delete()
        }
    }

    //清除老的过期的日志文件
    private fun clearPast() {
        if (keepSegments <= 0)
            return

        val lastDeleteLsn = LSNUtil.prevFileLSN(context.nextWritePage, keepSegments)
        if (lastDeleteLsn == -1L)
            return

        // The current segment must never fall inside the deletion range.
        require(lastDeleteLsn != LSNUtil.fileLSN(context.nextWritePage))
        val lastDeleteFile = LSNUtil.getFileName(lastDeleteLsn)
        val redoFiles = (File(path).listFiles())
        redoFiles?.forEach {
            // Any file whose name sorts at or before the cutoff is deleted, which relies on file
            // names sorting in LSN order.
            if (it.name.compareTo(lastDeleteFile) <= 0) {
                it.delete()
            }
        }
    }

    fun checkInitLSN() {
        //获取最大的文件名
        var maxFileName = "00_0000_0000.redo"
        File(path).walk().maxDepth(1)
                .filter { c -> c.isFile }
                .filter { c -> c.name.contains(Extension) }
                .forEach { f ->
                    if (f.name > maxFileName)
                        maxFileName = f.name
                }

        //校验校验点的日志起始位置不能大于当前位置
        val lastFileName = maxFileName.substringBefore('.')
        val lastFileSize = Paths.get(path, maxFileName).toFile().length()
        // The LSN comes from the newest segment's name plus its byte length, which is where the
        // data on disk ends.
        val lastLSN = LSNUtil.getLsnByFileName(lastFileName, lastFileSize)
        if (lastLSN > context.nextWritePage) {
            throw Res.getRuntimeException(Res.WritedRedoFileException_1, lastLSN, context.nextWritePage)
        }
    }
}
