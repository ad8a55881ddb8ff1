/*
 * One setEnd closes every pending begin at or below its LSN, so one end can time several begins;
 * each queue drops its oldest entry past 100.
 */
package kd.bos.olapServer.replication

import java.util.ArrayDeque

/**
 * Tracks the delay between setBegin(lsn) and the setEnd that covers lsn; keeps the last
 * maxCount delays in milliseconds.
 */
class TimeStatQueue(startLsn: Long) {
    private val begins = ArrayDeque<Pair<Long, Long>>()
    private val delays = ArrayDeque<Double>()
    private var lastEnd = LSNUtil.prePageLSN(startLsn)

    @Synchronized
    fun setBegin(lsn: Long) {
        begins.addLast(Pair(lsn, System.nanoTime()))
        if (begins.size > maxCount) begins.removeFirst()
    }

    @Synchronized
    fun setEnd(lsn: Long) {
        // Ends that do not pass the previous one are ignored; e.g. after setEnd(16384), a
        // setEnd(8192) records nothing.
        if (lsn <= lastEnd) return
        lastEnd = lsn
        val now = System.nanoTime()
        while (begins.isNotEmpty() && begins.first.first <= lsn) {
            delays.addLast((now - begins.removeFirst().second) / 1_000_000.0)
            if (delays.size > maxCount) delays.removeFirst()
        }
    }

    @Synchronized
    fun getTimeStat(): Any = ArrayList(delays)

    companion object {
        private const val maxCount = 100
    }
}
