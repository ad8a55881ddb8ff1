package kd.bos.olapServer.replication

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A cube's queue of records to replay, and a latch so one replay job runs per cube.
 */
class CubeReplayRedo {
    val recordQueue = LinkedBlockingQueue<RedoRecord>()
    private val latch = AtomicBoolean(false)

    fun tryLatch(): Boolean = latch.compareAndSet(false, true)

    fun unLatch() {
        latch.set(false)
    }
}
