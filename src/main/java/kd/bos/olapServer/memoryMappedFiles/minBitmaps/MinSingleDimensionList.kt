/*
 * Stores a list of member indices of one dimension as one bitmap per member, where bit k of a
 * member's bitmap marks row k. Rows are buffered 64 at a time in lastValues and written when the
 * word fills, while force writes a partial word and then flushes the bitmaps. Bitmaps are opened
 * lazily through openBitmap, and reading a row scans the members for the one whose word has that
 * row's bit.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

class MinSingleDimensionList(private val dimension: Dimension, count: Int, private val openBitmap: (dimension: Dimension, member: Member) -> IMinMutableBitmap) : IMutableListInt, IDataContainer {

    override var count: Int = count
        private set

    private val memberCount = dimension.members.count
    private val lastValues = LongArray(memberCount)
    /**
     * When the list starts inside a word, the stored bits of that word must be OR-ed into
     * lastValues before they are read or overwritten.
     */
    private var needReadLastValue = count % 64 != 0
    private val memberBitmaps: Array<IMinMutableBitmap?> = arrayOfNulls(memberCount)
    private var remCount = count % 64

    override fun add(value: Int): Int {
        require(0 <= value && memberCount > value)

        // With remCount 3 and value 2, bit 3 (value 8) of member 2's word is set.
        lastValues[value] = lastValues[value] or (1L shl remCount)
        remCount++
        if (remCount == 64) {
            putAndResetLastValues()
        }

        return count++
    }

    override fun get(index: Int): Int {
        require(0 <= index && count > index)

        val longIndex = index / 64
        val bitIndex = (index % 64)

        // Rows in the current word are read from lastValues, after each member's stored word has
        // been merged into it.
        if (longIndex == count / 64) {
            for (i in 0 until memberCount) {
                if (needReadLastValue) {
                    getBitmap(i)
                }
                val longValue = lastValues[i]
                if (longValue != 0L && getBit(longValue, bitIndex)) return i
            }
        } else {
            for (i in 0 until memberCount) {
                val longValue = getBitmap(i).get(longIndex)
                if (longValue != 0L && getBit(longValue, bitIndex)) return i
            }
        }
        throw Res.getRuntimeException(Res.CommonException_6, index)
    }

    /**
     * While a partial word is pending, the stored word is merged on every call, not just on first
     * open; OR-ing the same bits again leaves the word unchanged.
     */
    private fun getBitmap(index: Int): IMinMutableBitmap {
        var bitmap = memberBitmaps[index]
        if (bitmap == null) {
            val member = dimension.members[index]
            bitmap = openBitmap(dimension, member)
            memberBitmaps[index] = bitmap
        }

        val longIndex = count / 64
        if (needReadLastValue) {
            lastValues[index] = lastValues[index] or bitmap.get(longIndex)
        }
        return bitmap
    }


    /**
     * Runs from add before count is incremented, so count / 64 is the word just filled.
     */
    private fun putAndResetLastValues() {
        val longIndex = count / 64
        for (i in 0 until memberCount) {
            if (lastValues[i] != 0L) {
                val bitmap = memberBitmaps[i] ?: getBitmap(i)
                bitmap.update(longIndex, lastValues[i])
                lastValues[i] = 0L
            }
        }
        needReadLastValue = false
        remCount = 0

    }


    /**
     * Writes the partial word without clearing it, so later adds keep filling the same word.
     */
    private fun updateLastValues() {
        if (remCount > 0) {
            val longIndex = count / 64
            for (i in 0 until memberCount) {
                if (lastValues[i] != 0L) {
                    val bitmap = memberBitmaps[i] ?: getBitmap(i)
                    bitmap.update(longIndex, lastValues[i])
                }
            }
        }
    }

    override fun force() {
        updateLastValues()

        for (item in memberBitmaps) {
            (item as? IDataContainer)?.force()
        }
    }

    override fun close() {
        for (item in memberBitmaps) {
            (item as? Closeable)?.close()
        }
    }
}
