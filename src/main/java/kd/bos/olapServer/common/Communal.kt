package kd.bos.olapServer.common

import java.util.concurrent.atomic.AtomicLong

// Debug accumulator of result times (ms), fed by statistics() when DEBUG is on.
object Communal {
    val resultUseTime = AtomicLong()

    fun setResultUseTime(useTime: Long) {
        resultUseTime.addAndGet(useTime)
    }
}
