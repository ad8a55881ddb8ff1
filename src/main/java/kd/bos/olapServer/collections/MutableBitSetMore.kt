/*
 * Holds a mutable bit set backed by a LongArray, with bit i at word i / 64, position i % 64. The
 * or, and and copyFrom methods change this array in place and accept only a same-sized
 * ImmutableBitSetMore or MutableBitSetMore, throwing NotSupportedException for anything else.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res

private class MutableBitSetMore(size: Int, private var value: LongArray) : MutableBitSet(size) {
    override val isEmpty: Boolean get() = value.all { it == 0L }

    override fun or(other: ImmutableBitSet) = when {
        other is ImmutableBitSetMore && size == other.size -> {
            for (i in 0 until value.size)
                value[i] = value[i] or other.value[i]
        }
        else -> throw NotSupportedException()
    }

    override fun and(other: ImmutableBitSet) = when {
        other is ImmutableBitSetMore && size == other.size -> {
            for (i in 0 until value.size)
                value[i] = value[i] and other.value[i]
        }
        else -> throw NotSupportedException()
    }

    override fun copyFrom(source: MutableBitSet) = when {
        source is MutableBitSetMore && size == source.size -> {
            for (i in 0 until value.size)
                value[i] = source.value[i]
        }
        else -> throw NotSupportedException()
    }

    /**
     * An index outside 0 until size raises a runtime exception; index 70 reads word 1 at bit 6.
     */
    override operator fun get(index: Int) = when (index) {
        !in 0 until size -> throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        else -> (value[index / 64] and (1L shl (index % 64))) != 0L
    }

    /**
     * The result is written back into the array slot because the top-level setTrue and setFalse
     * helpers take a word and return the changed word.
     */
    override fun setTrue(index: Int) = when (index) {
        !in 0 until size -> throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        else -> value[index / 64] = setTrue(value[index / 64], index % 64)
    }

    override fun setFalse(index: Int) = when (index) {
        !in 0 until size -> throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        else -> value[index / 64] = setFalse(value[index / 64], index % 64)
    }

    override fun toString(): String = super.toString(value)
}
