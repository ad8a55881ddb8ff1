package kd.bos.olapServer.common

// Plain-argument forms of the Long bit extensions (kept apart: same JVM signature as those).
fun getBit(value: Long, bitCount: Int): Boolean = value.getBit(bitCount)

fun setTrue(value: Long, bitCount: Int): Long = value.setTrue(bitCount)

fun setFalse(value: Long, bitCount: Int): Long = value.setFalse(bitCount)
