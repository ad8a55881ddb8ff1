/*
 * Keys under which CommandContext stores a command's timings and counters.
 */
package kd.bos.olapServer.performanceStatistics

enum class CommandExecuteState {
    waitingQueryLock,
    enterQueryLock,
    exitQueryLock,
    enterWriteLock,
    exitWriteLock,
    selectCount,
    resultCount
}
