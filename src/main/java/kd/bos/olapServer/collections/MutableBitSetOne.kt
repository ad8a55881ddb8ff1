/*
 * Keeps a mutable bit set entirely in the single Long f1, with element i stored as bit i. Union,
 * intersection and copying accept only the same one-word shape (ImmutableBitSetOne, or
 * MutableBitSetOne for copyFrom) and throw NotSupportedException for any other shape. Index checks
 * use the size held by the base class.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

internal class MutableBitSetOne(size: Int, private var f1: Long) : MutableBitSet(size) {
    override val isEmpty: Boolean
        get() {
            return f1 == 0L
        }

    override fun or(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne) {
            throw NotSupportedException()
        }
        f1 = f1 or other.f1
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne) {
            throw NotSupportedException()
        }
        f1 = f1 and other.f1
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source is MutableBitSetOne) {
            f1 = source.f1
        } else {
            throw NotSupportedException()
        }
    }

    override fun get(index: Int): Boolean {
        // Bounds are checked against size, not 64. get throws a resource-based runtime exception,
        // while both setters use require and so throw IllegalArgumentException.
        return if (index >= 0 && size > index) {
            f1.getBit(index)
        } else {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
    }

    override fun setTrue(index: Int) {
        require(index >= 0 && size > index)
        f1 = f1.setTrue(index)
    }

    override fun setFalse(index: Int) {
        require(index >= 0 && size > index)
        f1 = f1.setFalse(index)
    }

    override fun toString(): String {
        return super.toString(longArrayOf(f1))
    }
}
