package kd.bos.olapServer.performanceStatistics

import java.util.EnumMap
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.IContinueToken

/**
 * One command's timings, counters and committed version; the host reads it through
 * OlapSession.context and may cancel the command with it.
 */
class CommandContext : ICancellable, IContinueToken {
    private val startNanoTime = System.nanoTime()
    private val _states = EnumMap<CommandExecuteState, Long>(CommandExecuteState::class.java)

    /**
     * Time states hold nanoseconds since the command started; the others hold plain values.
     */
    val states: Map<CommandExecuteState, Long>
        get() = synchronized(_states) { EnumMap(_states) }

    @Volatile
    var transactionVersion: Long = 0
        private set

    /**
     * Nanoseconds from start to setEndState, or -1 while running.
     */
    @Volatile
    var elapsedTime: Long = -1
        private set

    @Volatile
    var cancelCause: Exception? = null
        private set

    fun setTimeState(state: CommandExecuteState, nanoTime: Long = System.nanoTime()) {
        setState(state, nanoTime - startNanoTime)
    }

    fun setState(state: CommandExecuteState, value: Long) {
        synchronized(_states) { _states[state] = value }
    }

    fun updateTransactionVersion(id: Long) {
        transactionVersion = id
    }

    fun setEndState() {
        elapsedTime = System.nanoTime() - startNanoTime
    }

    override fun cancel(ex: Exception) {
        if (cancelCause == null) cancelCause = ex
    }

    override fun canContinue(): Boolean = cancelCause == null
}
