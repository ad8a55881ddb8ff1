package kd.bos.olapServer.collections

/**
 * Back-off for retry loops: busy-spin first, then yield, and sleep 1 ms every 20th round.
 */
class SpinWait {
    private var count = 0

    fun spinOnce() {
        if (count < Int.MAX_VALUE) count++
        when {
            count <= 10 -> Thread.onSpinWait()
            count % 20 == 0 -> Thread.sleep(1)
            else -> Thread.yield()
        }
    }
}
