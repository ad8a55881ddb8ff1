/*
 * Makes daemon threads, which do not keep the JVM running, named namePrefix plus a counter from 1;
 * prefix "calc-" gives calc-1, calc-2 and so on.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Daemon threads named namePrefix + n.
 */
class DefaultThreadFactory(private val namePrefix: String) : ThreadFactory {
    private val _number = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread =
        Thread(r, namePrefix + _number.getAndIncrement()).apply { isDaemon = true }
}
