/*
 * Builds fixed-size bit sets packed into 64-bit words, picking a one-word, two-word or
 * array-backed subclass by size. Bit i lives in word i / 64 at position i % 64, a layout that
 * toString and the factory helpers share. The factories start from all-clear or all-set words and
 * then flip each listed index through initValueCore.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res

abstract class ImmutableBitSet(val size: Int) {
    abstract val isEmpty: Boolean
    abstract fun or(other: ImmutableBitSet): ImmutableBitSet
    abstract fun and(other: ImmutableBitSet): ImmutableBitSet
    abstract fun clone(): ImmutableBitSet

    override abstract fun toString(): String

    /**
     * Scans every index below size and prints the set ones in ascending order, with a comma before
     * each but the first, so bits 1 and 5 give {1,5}.
     */
    protected fun toString(value: LongArray): String {
        val result = StringBuilder("{")
        for (i in 0..this.size - 1) {
            if (value[i / 64].getBit(i % 64)) {
                if (result.length > 1)
                    result.append(',')
                result.append(i)
            }
        }
        result.append('}')
        return result.toString()
    }

    companion object
    {
        // Negative sizes throw; the array case takes (size - 1) / 64 + 1 words, so size 129 gets
        // three.
        fun create(size: Int): ImmutableBitSet = when {
            size < 0 -> throw NotSupportedException()
            size <= 64 -> ImmutableBitSetOne(size, 0)
            size <= 128 -> ImmutableBitSetTwo(size, 0, 0)
            else -> ImmutableBitSetMore(size, LongArray((size - 1) / 64 + 1) { 0 })
        }

        fun createWithTrue(size: Int, trueArray: IntArray): ImmutableBitSet = createWithCore(size, trueArray, true)

        fun createWithFalse(size: Int, falseArray: IntArray): ImmutableBitSet = createWithCore(size, falseArray, false)

        fun createAlwaysTrue(size: Int): IImmutableListBoolean = AlwaysTrueList(size)

        // Each listed index must lie in 0 until size or a runtime exception is raised; a repeated
        // index just applies call to the same bit again.
        private fun initValueCore(
                size: Int, indexArray: IntArray, value: LongArray, call: (Long, Int) -> Long) {
            for (elem in indexArray)
                when (elem) {
                    !in 0..size - 1 -> throw Res.getRuntimeException(Res.MutableBitSetException_1, elem, size)
                    else -> value[elem / 64] = call(value[elem / 64], elem % 64)
                }
        }

        private fun createWithCore(
                size: Int, indexArray: IntArray, listedValue: Boolean): ImmutableBitSet {
            val call: (Long, Int) -> Long = if (listedValue) ::setTrue else ::setFalse
            return when {
                size < 0 -> throw NotSupportedException()
                // for the false case the bits beyond size stay clear
                size <= 64 -> ImmutableBitSetOne(
                        size,
                        with(if (listedValue) longArrayOf(0) else longArrayOf(-1L shl (64 - size) ushr (64 - size))) {
                            initValueCore(size, indexArray, this, call)
                            this[0]
                        })
                // The two words come from separate arrays, each fully initialised and then read at
                // one index. In the mask the shift count 64 - size is taken modulo 64, so size 100
                // keeps the low 36 bits of the second word and size 128 keeps all 64.
                size <= 128 -> ImmutableBitSetTwo(
                        size,
                        with(if (listedValue) longArrayOf(0, 0) else longArrayOf(-1, -1L shl (64 - size) ushr (64 - size))) {
                            initValueCore(size, indexArray, this, call)
                            this[0]
                        },
                        with(if (listedValue) longArrayOf(0, 0) else longArrayOf(-1, -1L shl (64 - size) ushr (64 - size))) {
                            initValueCore(size, indexArray, this, call)
                            this[1]
                        })
                else -> ImmutableBitSetMore(
                        size,
                        (LongArray((size - 1) / 64 + 1) { if (listedValue) 0 else -1 }).run {
                            if (!listedValue) {
                                // For size 130 blankSize is 62 and the last word keeps its low 2
                                // bits; when size is a multiple of 64 the shift by 64 wraps to 0
                                // and the word stays all set.
                                val blankSize = 64 - size % 64
                                this[this.lastIndex] = (-1L shl blankSize) ushr blankSize
                            }
                            initValueCore(size, indexArray, this, call)
                            this
                        })
            }
        }
    }
}
