/*
 * Writes redo data through the page at activeIndex and hands a page to the sync callback when it
 * fills, when forced, or when closing with records in it. Every switch flushes the page, resets it
 * to the next page LSN and stores that LSN in the shared MasterLSNContext, so callers learn which
 * page their data landed in.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.nio.ByteBuffer

/**
 * 双页缓冲队列的实现
 */
class RedoBuffer(private val masterLSNContext: MasterLSNContext, private val sync: (RedoPage)->Unit) : Closeable {

    companion object {
        private const val pageCount = 2;//双页
    }

    private val pages = Array<WritedRedoPage>(pageCount) { WritedRedoPage() }
    @Volatile
    private var activeIndex = 0

    init {
        pages[activeIndex].reset(masterLSNContext.currentPage)
    }

    private fun switchPage() {
        pages[activeIndex].flush(sync)
        val newPageLSN = LSNUtil.nextPageLSN(masterLSNContext.currentPage)
        pages[activeIndex].reset(newPageLSN)
        masterLSNContext.currentPage = newPageLSN
    }

    /**
     * Returns -1 when the latch is held elsewhere so the caller can retry; otherwise returns the
     * page LSN holding the data, read before unlatching.
     */
    internal fun tryMerge(src: ByteBuffer): Long {
        if (!pages[activeIndex].tryLatch()) {
            return -1L
        }
        if (!pages[activeIndex].merge(src)) {
            switchPage()
            pages[activeIndex].merge(src)
        }
        val mergePage=masterLSNContext.currentPage
        pages[activeIndex].unlatch()
        return mergePage
    }

    internal fun forceSync(syncPoint: Long) {
        // A differing syncPoint means that page was already switched, so nothing is flushed.
        if (syncPoint != masterLSNContext.currentPage) {
            if (ReplicationManager.logger.isInfoEnabled) {
                ReplicationManager.logger.logger.info("forceSync,masterLSNContext.currentPage=${masterLSNContext.currentPage}, syncPoint= $syncPoint")
            }
            return
        }
        while (!pages[activeIndex].tryLatch());
        if (syncPoint == masterLSNContext.currentPage) {//再次检查，进入锁后发生了sync动作
            switchPage()
        }
        pages[activeIndex].unlatch()

    }

    override fun close() {
        if (pages[activeIndex].size > RedoPage.headSize) {//页中有记录
            switchPage()
        }
    }
}
