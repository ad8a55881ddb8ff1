package kd.bos.olapServer.collections

import kd.bos.olapServer.common.getBit

/**
 * A bit set changed in place; or, and and copyFrom need the same layout.
 */
abstract class MutableBitSet(val size: Int) {
    abstract val isEmpty: Boolean
    abstract fun or(other: ImmutableBitSet)
    abstract fun and(other: ImmutableBitSet)
    abstract fun copyFrom(source: MutableBitSet)
    abstract operator fun get(index: Int): Boolean
    abstract fun setTrue(index: Int)
    abstract fun setFalse(index: Int)

    abstract override fun toString(): String

    // e.g. "{1,3}"
    protected fun toString(value: LongArray): String =
        (0 until size).filter { value[it / 64].getBit(it % 64) }.joinToString(",", "{", "}")
}
