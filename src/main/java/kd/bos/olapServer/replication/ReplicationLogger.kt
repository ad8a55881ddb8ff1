/*
 * Wraps a java.util.logging logger for the replication package with level checks and info, warn
 * and error calls; status is read live from ReplicationManager rather than stored.
 */
package kd.bos.olapServer.replication

import java.util.logging.Level
import java.util.logging.Logger
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Replication log, with the workspace and status used in health reports.
 */
class ReplicationLogger(val olapWorkspace: OlapWorkspace?) {
    val logger: RawLogger = RawLogger(Logger.getLogger("kd.bos.olapServer.replication"))

    val status: ReplicationStatus get() = ReplicationManager.status

    val isInfoEnabled: Boolean get() = logger.logger.isLoggable(Level.INFO)
    val isWarnEnabled: Boolean get() = logger.logger.isLoggable(Level.WARNING)
    val isErrorEnabled: Boolean get() = logger.logger.isLoggable(Level.SEVERE)

    fun info(message: String) = logger.info(message)
    fun warn(message: String) = logger.warn(message)
    fun error(message: String) = logger.error(message)
    fun error(message: String, t: Throwable) = logger.error(message, t)

    /**
     * warn maps to WARNING and error to SEVERE, the same levels that isWarnEnabled and
     * isErrorEnabled test.
     */
    class RawLogger(val logger: Logger) {
        fun info(message: String) = logger.log(Level.INFO, message)
        fun warn(message: String) = logger.log(Level.WARNING, message)
        fun error(message: String) = logger.log(Level.SEVERE, message)
        fun error(message: String, t: Throwable) = logger.log(Level.SEVERE, message, t)
    }
}
