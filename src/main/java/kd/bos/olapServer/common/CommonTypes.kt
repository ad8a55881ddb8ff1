/*
 * Holds process-wide flags and tunables, plus small bit, byte and stream helpers. The Long and Int
 * bit helpers test, set or clear one bit through a shifted mask and return a new value instead of
 * mutating. computingTimeOut and defaultWorkerCount normalize their inputs, and each has a reset
 * function restoring its default.
 */
package kd.bos.olapServer.common

import java.io.InputStream

const val DEBUG = false
var dynamicCalcEnabled = true
const val INVALID_LSN = -1L
const val INVALID_CUBE_ID = -1
val undefined = object {
    override fun toString(): String {
        return "Undefined"
    }
}

val availableProcessors = Runtime.getRuntime().availableProcessors()
private var _computingTimeOut: Long = -1

/**
 * bitIndex is a bit position. Long shl uses only its low 6 bits, so 64 behaves like 0.
 */
fun Long.getBit(bitIndex: Int): Boolean {
    return (this and (1L shl bitIndex)) != 0L
}

fun Long.setTrue(bitIndex: Int): Long {
    return this or (1L shl bitIndex)
}

fun Long.setFalse(bitIndex: Int): Long {
    return this and (1L shl bitIndex).inv()
}

fun Int.getBit(bitIndex: Int): Boolean {
    return (this and (1 shl bitIndex)) != 0
}

fun Int.setTrue(bitIndex: Int): Int {
    return this or (1 shl bitIndex)
}

fun Int.setFalse(bitIndex: Int): Int {
    return this and (1 shl bitIndex).inv()
}

/**
 * Reinterprets the value as unsigned, so byte -1 becomes 255 instead of -1.
 */
fun Byte.toIntNoNegative(): Int {
    return this.toInt() and 0xFF
}

fun Byte.toLongNoNegative(): Long {
    return this.toLong() and 0xffL
}

fun Short.toIntNoNegative(): Int {
    return this.toInt() and 0xFFFF
}

fun bitCountToLongCount(bitCount: Int): Int {
    // Rounds up to whole Longs: 64 bits need 1, 65 need 2, and 0 need 0.
    return if (bitCount % 64 == 0) bitCount shr 6 else (bitCount shr 6) + 1
}

/**
 * body runs only when DEBUG is true; with DEBUG a false constant, body never executes here.
 */
fun statistics(body: () -> Unit) {
    if (DEBUG) {
        val previousTime = System.currentTimeMillis()
        body()
        val useTime = System.currentTimeMillis() - previousTime
        Communal.setResultUseTime(useTime)
    }
}

/**
 * Any stored value of zero or below reads back as the default 20, which is why the reset function
 * stores -1.
 */
var computingTimeOut: Long
    get() = if (_computingTimeOut <= 0) 20L else _computingTimeOut
    set(value) {
        _computingTimeOut = value
    }
fun resetComputingTimeOut() {
    computingTimeOut = -1
}

/**
 * The setter maps zero or negative values to the processor count and caps others at 128. The
 * initial 4 bypasses the setter.
 */
var defaultWorkerCount = 4
    set(value) {
        field = if (value <= 0) availableProcessors
        else value.coerceAtMost(128)
    }
fun resetDefaultWorkerCount() {
    defaultWorkerCount = 4
}

fun InputStream.readByteArray(bytes: ByteArray): Int {
    return readByteArray(bytes, 0, bytes.size)
}

/**
 * Loops because read may return fewer bytes than requested. It returns len once the range is
 * filled, or the count so far if the stream ends early, for example 10 when only 10 of 16 bytes
 * remain.
 */
fun InputStream.readByteArray(bytes: ByteArray, offset: Int, len : Int): Int {
    var result = 0
    while (result < len) {
        val count = this.read(bytes, offset + result, len - result)
        if (count < 0)
            return result
        result += count
    }
    return len
}
