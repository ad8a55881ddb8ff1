/*
 * Unchecked exception carrying an optional message, null when none is given.
 */
package kd.bos.olapServer.common

class NotSupportedException(message: String? = null) : RuntimeException(message)
