/*
 * Keeps a mutable bit set in two Longs: indices 0 to 63 live in f1, and indices from 64 on live in
 * f2 at index minus 64. Union, intersection and copying accept only the matching two-word shape
 * and throw NotSupportedException otherwise, so both operands share the same word layout.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

internal class MutableBitSetTwo(size: Int, private var f1: Long, private var f2: Long) : MutableBitSet(size) {
    override val isEmpty: Boolean
        get() = f1 == 0L && f2 == 0L

    override fun or(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 or other.f1
        f2 = f2 or other.f2
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 and other.f1
        f2 = f2 and other.f2
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source is MutableBitSetTwo) {
            f1 = source.f1
            f2 = source.f2
        } else {
            throw NotSupportedException()
        }
    }

    override fun get(index: Int): Boolean {
        // Negative indices are rejected first. Indices below 64 then read f1 directly, and only
        // indices of 64 or more are compared with size. For example, with size 70, index 69 reads
        // bit 5 of f2 and index 70 throws.
        if (index < 0) throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
        return if (index < 64) {
            f1.getBit(index)
        } else {
            if (index < size) {
                f2.getBit(index - 64)
            } else {
                throw Res.getRuntimeException(Res.MutableBitSetException_1, index, size)
            }
        }
    }

    override fun setTrue(index: Int) {
        require(index >= 0 && size > index)
        // Indices are routed to a word and rebased. For example, index 100 sets bit 36 of f2, and
        // index 3 sets bit 3 of f1.
        if (index < 64) {
            this.f1 = this.f1.setTrue(index)
        } else {
            this.f2 = this.f2.setTrue(index - 64)
        }
    }

    override fun setFalse(index: Int) {
        require(index >= 0 && size > index)
        if (index < 64) {
            this.f1 = this.f1.setFalse(index)
        } else {
            this.f2 = this.f2.setFalse(index - 64)
        }
    }

    override fun toString(): String {
        return super.toString(longArrayOf(f1, f2))
    }
}
