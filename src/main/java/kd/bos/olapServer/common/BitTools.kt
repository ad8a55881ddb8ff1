package kd.bos.olapServer.common

// Plain-argument forms of the Long bit extensions (kept apart: same JVM signature as those).
fun getBit(value: Long, bitIndex: Int): Boolean = value.getBit(bitIndex)

fun setTrue(value: Long, bitIndex: Int): Long = value.setTrue(bitIndex)

fun setFalse(value: Long, bitIndex: Int): Long = value.setFalse(bitIndex)
