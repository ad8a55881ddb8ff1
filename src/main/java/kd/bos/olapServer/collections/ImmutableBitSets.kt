/*
 * Provides immutable bit sets backed by one long, two longs or a long array, plus a list that
 * reads true at every index. or and and return new sets, never changing either operand. They
 * combine only sets of the same class and otherwise throw NotSupportedException. Every get checks
 * the index against size before reading a bit.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.tools.Res

private fun checkIndex(index: Int, size: Int) {
    // Valid indexes are 0 until size, so a set of size 70 rejects 70 and -1 even though its longs
    // hold 128 bits.
    if (index !in 0 until size) throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
}

internal class ImmutableBitSetOne(size: Int, internal val f1: Long) : ImmutableBitSet(size), IImmutableListBoolean {
    override val isEmpty: Boolean get() = f1 == 0L

    /**
     * The result takes this set's size; only the class of the other set is checked here.
     */
    override fun or(other: ImmutableBitSet): ImmutableBitSet =
        if (other is ImmutableBitSetOne) ImmutableBitSetOne(size, f1 or other.f1) else throw NotSupportedException()

    override fun and(other: ImmutableBitSet): ImmutableBitSet =
        if (other is ImmutableBitSetOne) ImmutableBitSetOne(size, f1 and other.f1) else throw NotSupportedException()

    override fun clone(): ImmutableBitSet = ImmutableBitSetOne(size, f1)

    override fun get(index: Int): Boolean {
        checkIndex(index, size)
        return f1.getBit(index)
    }

    override fun toString(): String = toString(longArrayOf(f1))
}

internal class ImmutableBitSetTwo(size: Int, internal val f1: Long, internal val f2: Long) : ImmutableBitSet(size), IImmutableListBoolean {
    override val isEmpty: Boolean get() = f1 == 0L && f2 == 0L

    override fun or(other: ImmutableBitSet): ImmutableBitSet =
        if (other is ImmutableBitSetTwo) ImmutableBitSetTwo(size, f1 or other.f1, f2 or other.f2) else throw NotSupportedException()

    override fun and(other: ImmutableBitSet): ImmutableBitSet =
        if (other is ImmutableBitSetTwo) ImmutableBitSetTwo(size, f1 and other.f1, f2 and other.f2) else throw NotSupportedException()

    override fun clone(): ImmutableBitSet = ImmutableBitSetTwo(size, f1, f2)

    override fun get(index: Int): Boolean {
        checkIndex(index, size)
        // Bits 0 to 63 sit in f1 and the rest in f2, so index 70 reads bit 6 of f2.
        return if (index < 64) f1.getBit(index) else f2.getBit(index - 64)
    }

    override fun toString(): String = toString(longArrayOf(f1, f2))
}

internal class ImmutableBitSetMore(size: Int, internal val value: LongArray) : ImmutableBitSet(size), IImmutableListBoolean {
    /**
     * True when every word is zero, which includes an empty array.
     */
    override val isEmpty: Boolean get() = value.all { it == 0L }

    override fun or(other: ImmutableBitSet): ImmutableBitSet =
        if (other is ImmutableBitSetMore && other.size == size) ImmutableBitSetMore(size, LongArray(value.size) { value[it] or other.value[it] })
        else throw NotSupportedException()

    override fun and(other: ImmutableBitSet): ImmutableBitSet =
        if (other is ImmutableBitSetMore && other.size == size) ImmutableBitSetMore(size, LongArray(value.size) { value[it] and other.value[it] })
        else throw NotSupportedException()

    /**
     * copyOf gives the clone its own array, so the two sets share no storage.
     */
    override fun clone(): ImmutableBitSet = ImmutableBitSetMore(size, value.copyOf())

    override fun get(index: Int): Boolean {
        checkIndex(index, size)
        // Word index / 64, bit index % 64: index 130 reads bit 2 of word 2.
        return value[index / 64].getBit(index % 64)
    }

    override fun toString(): String = toString(value)
}

/**
 * true at every index in 0 until size.
 */
class AlwaysTrueList(private val size: Int) : IImmutableListBoolean {
    /**
     * Out-of-range indexes still throw through checkIndex before the constant true.
     */
    override fun get(index: Int): Boolean {
        checkIndex(index, size)
        return true
    }
}
