/*
 * Stores a growing list of dimension-key tuples column-wise, as one bitmap per cube member in
 * which bit k says that row k uses that member. Rows are buffered 64 at a time in _lastValues, one
 * long word per member, with the members of all dimensions laid end to end from the offsets in
 * _dimStartIndex. add fills that word and putAndResetLastValues writes it once 64 rows are in,
 * while force writes a partial word and flushes the bitmaps. Bitmaps are opened lazily through
 * _getBitmap; reads use _lastValues for the newest word and the bitmaps for earlier ones. When the
 * list starts with a count that is not a multiple of 64, each member's stored partial word is
 * OR-ed into _lastValues as its bitmap is opened.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable
import java.util.BitSet

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IListEqualEx
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

open class MinDimensionKeysList(private val _cube: Cube, private var _count: Int, private val _getBitmap: (Dimension, Member) -> IMinMutableBitmap) : IMutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, IDataContainer {

    /**
     * One word per member slot for the block of rows being filled; bit r is row (_count / 64) * 64
     * + r.
     */
    private val _lastValues: LongArray
    /**
     * True until the first full word is written when the list starts inside a word, because opened
     * bitmaps still hold bits of that word that must be merged into _lastValues before it is read
     * or overwritten.
     */
    private var _needReadLastValue = _count % 64 != 0

    /**
     * Offset of each dimension's first member in the flattened member arrays; for dimensions of 3
     * and 5 members it is [0, 3], so member 1 of dimension 1 is slot 4.
     */
    private val _dimStartIndex: IntArray = IntArray(_cube.dimensions.count)
    /**
     * Rows already in the current word, from 0 to 63.
     */
    private var _remCount = _count % 64
    private val _memberBitmaps: Array<IMinMutableBitmap?>
    /**
     * Slots touched since the last full word, in row order with one entry per dimension per row,
     * so entry j belongs to dimension j % dimension count; the size fits 64 rows.
     */
    private val _dirtyMembers: IntArray
    /**
     * Entries before this position were already written by updateLastValues.
     */
    private var _dirtyStart = 0
    private var _dirtySize = 0
    /**
     * Slots whose bitmaps were updated since the last force, so that force flushes only those.
     */
    private val _forceMembersSet: BitSet
    private val _smallMembersUpdateMode: Boolean

    init {
        var membersCount = 0
        for (i in 0 until _dimStartIndex.size) {
            val dim = _cube.dimensions[i]
            _dimStartIndex[i] = membersCount
            membersCount += dim.members.count
        }
        _lastValues = LongArray(membersCount)
        _memberBitmaps = arrayOfNulls(membersCount)
        //ある一定以下のメンバーの場合え
        _smallMembersUpdateMode = membersCount < _dimStartIndex.size * 64 * 4
        if (_smallMembersUpdateMode) {
            _dirtyMembers = IntArray(0)
            _forceMembersSet = BitSet()
        } else {
            //更新が必要なメンバーを管理する
            _dirtyMembers = IntArray(_dimStartIndex.size * 64)
            _forceMembersSet = BitSet(membersCount)
        }
    }

    /**
     * Sets bit _remCount in the word of each member the tuple uses; with starts [0, 3], tuple (2,
     * 0) and _remCount 5, it ORs 32 into slots 2 and 3. The 64th row flushes the word before
     * _count is incremented, and the old count is returned as the new row's index.
     */
    override fun add(value: IDimensionKeys): Int {
        val lastValues = _lastValues
        for (i in 0 until value.count) {
            val memberIndex = _dimStartIndex[i] + value[i]
            lastValues[memberIndex] = lastValues[memberIndex] or (1L shl _remCount)
            if (!_smallMembersUpdateMode) {
                _dirtyMembers[_dirtySize++] = memberIndex
            }
        }
        if (++_remCount == 64) putAndResetLastValues()
        return _count++
    }

    override val count: Int
        get() = _count

    /**
     * Opens and caches the bitmap of a slot on first use. The owning dimension is the last one
     * whose start is not above the slot, and a negative slot matches none and throws. On first
     * open while a partial word is pending, the stored bits of that word are merged into
     * _lastValues.
     */
    private fun getBitmap(index: Int): IMinMutableBitmap {
        var bitmap = _memberBitmaps[index]
        if (bitmap == null) {
            var dim: Dimension? = null
            var member: Member? = null
            L1@ for (i in _dimStartIndex.size - 1 downTo 0) {
                if (index >= _dimStartIndex[i]) {
                    dim = _cube.dimensions[i]
                    member = dim.members[index - _dimStartIndex[i]]
                    break@L1
                }
            }
            if (dim == null || member == null)
                throw Res.getRuntimeException(Res.MinDimensionKeysListException_1, index)
            bitmap = _getBitmap(dim, member)
            _memberBitmaps[index] = bitmap
            val longIndex = _count / 64
            if (_needReadLastValue) {
                _lastValues[index] = _lastValues[index] or bitmap.get(longIndex)
            }
        }
        return bitmap
    }

    /**
     * Called from add when the 64th bit is set, so _count / 64 is still the index of the word
     * being written.
     */
    private fun putAndResetLastValues() {
        val longIndex = _count / 64
        val lastValues = _lastValues
        val memberBitmaps = _memberBitmaps

        if (_smallMembersUpdateMode) {
            for (i in 0 until lastValues.size) {
                if (lastValues[i] != 0L) {
                    val bitmap = memberBitmaps[i] ?: getBitmap(i)
                    bitmap.update(longIndex, lastValues[i])
                    lastValues[i] = 0L
                }
            }
        } else {

            val dimSize = _dimStartIndex.size
            val dirtyMembers = _dirtyMembers
            val dirtyArraySize = _dirtySize
            // Visits the new dirty entries one dimension at a time by stepping over the other
            // dimensions' entries; a member repeated in later rows is written once, because its
            // word is zeroed after the first update.
            for (dimIndex in 0 until dimSize) {
                for (j in (_dirtyStart + dimIndex) until dirtyArraySize step dimSize) {
                    val i = dirtyMembers[j]
                    if (lastValues[i] != 0L) {
                        val bitmap = memberBitmaps[i] ?: getBitmap(i)
                        bitmap.update(longIndex, lastValues[i])
                        _forceMembersSet.set(i)
                        lastValues[i] = 0L
                    }
                }
            }
            // Members found only in entries already handled by updateLastValues have gained no
            // bits since, so their stored word is complete and they are only cleared.
            for (i in 0 until _dirtyStart) {
                lastValues[dirtyMembers[i]] = 0L
            }
            // Words merged from a reopened file belong to members that may not be dirty; they are stored already.
            if (_needReadLastValue) lastValues.fill(0L)
            _dirtyStart = 0
            _dirtySize = 0
        }
        _needReadLastValue = false
        _remCount = 0
    }

    /**
     * Writes the partial word of every member that has bits but leaves _lastValues intact, so
     * later rows keep filling the same word and the full flush writes it again.
     */
    private fun updateLastValues() {
        if (_remCount > 0) {
            if (_remCount >= 64)
                throw Res.getRuntimeException(Res.MinDimensionKeysListException_2, _remCount)
            val longIndex = _count / 64
            val lastValues = _lastValues
            if (_smallMembersUpdateMode) {
                for (i in 0 until lastValues.size) {
                    if (lastValues[i] != 0L) {
                        val bitmap = _memberBitmaps[i] ?: getBitmap(i)
                        bitmap.update(longIndex, lastValues[i])
                    }
                }
            } else {
                //按维度遍历上次写入后新增的脏成员，把未满64位的值写入位图
                val dimSize = _dimStartIndex.size
                var lastUpdateMemberIndex = -1
                for (dimIndex in 0 until dimSize) {
                    for (j in (_dirtyStart + dimIndex) until _dirtySize step dimSize) {
                        val i = _dirtyMembers[j]
                        // Skips a member that repeats the entry just written, as when consecutive
                        // rows share a member in one dimension.
                        if (i != lastUpdateMemberIndex && lastValues[i] != 0L) {
                            val bitmap = _memberBitmaps[i] ?: getBitmap(i)
                            bitmap.update(longIndex, lastValues[i])
                            _forceMembersSet.set(i)
                            lastUpdateMemberIndex = i
                        }
                    }
                }
                // Marks these entries as written, so putAndResetLastValues only clears members
                // that gained no bits since.
                _dirtyStart = _dirtySize
            }
        }
    }

    /**
     * Row 130 is bit 2 of word 2, and the tuple matches only if each of its members has that bit.
     * Rows in the current word are read from _lastValues, and an index in it at or past _remCount
     * throws.
     */
    override fun isValueAtIndex(index: Int, value: IDimensionKeys): Boolean {

        val longIndex = index / 64
        val bitIndex = index % 64
        if (longIndex == _count / 64) {
            if (bitIndex < _remCount) return isValueAtLastValues(bitIndex, value)
            else throw Res.getIndexOutOfBoundsException(Res.MinDimensionKeysListException_3, index, count)
        } else {
            for (i in 0 until value.count) {
                val longValue = getBitmap(_dimStartIndex[i] + value[i]).get(longIndex)
                if (longValue == 0L || !getBit(longValue, bitIndex)) return false
            }
            return true
        }
    }

    /**
     * getBitmap is called first so that a pending stored word is merged before the bit is read.
     */
    private fun isValueAtLastValues(bitIndex: Int, value: IDimensionKeys): Boolean {
        for (i in 0 until value.count) {
            val memberIndex = _dimStartIndex[i] + value[i]
            if (_needReadLastValue) {
                getBitmap(memberIndex)
            }
            val longValue = _lastValues[memberIndex]
            if (longValue == 0L || !getBit(longValue, bitIndex)) return false
        }
        return true
    }

    override fun get(index: Int): IDimensionKeys {
        return SimpleDimensionKeys(index, this)
    }

    /**
     * Lazy view of one row: each dimension value is decoded on request, and equality checks bits
     * instead of decoding.
     */
    private class SimpleDimensionKeys(private val index: Int, private val owner: MinDimensionKeysList) : DimensionKeysBase(owner._cube) {

        override fun get(dimensionIndex: Int): Int {
            return owner.getDimensionValue(index, dimensionIndex)
        }

        override fun equals(other: IDimensionKeys): Boolean {
            return other.count == count && owner.isValueAtIndex(index, other)
        }
    }

    /**
     * Returns the position within the dimension of the first member whose word has the row's bit;
     * the last dimension ends at the total member count, and no match throws.
     */
    private fun getDimensionValue(index: Int, dimensionIndex: Int): Int {
        val longIndex = index / 64
        val bitIndex = index % 64
        val start = _dimStartIndex[dimensionIndex]
        val end = if (dimensionIndex < _dimStartIndex.size - 1) _dimStartIndex[dimensionIndex + 1] else _memberBitmaps.size
        if (longIndex == _count / 64) {
            if (bitIndex < _remCount) {
                for (i in start until end) {
                    if (_needReadLastValue) {
                        getBitmap(i)
                    }
                    val longValue = _lastValues[i]
                    if (longValue != 0L && getBit(longValue, bitIndex)) return i - start
                }
                throw Res.getRuntimeException(Res.CommonException_6, index)
            } else {
                throw Res.getRuntimeException(Res.MinDimensionKeysListException_3, index, count)
            }

        } else {
            for (i in start until end) {
                val longValue = getBitmap(i).get(longIndex)
                if (longValue != 0L && getBit(longValue, bitIndex)) return i - start
            }
            throw Res.getRuntimeException(Res.CommonException_6, index)
        }

    }

    /**
     * Writes the partial word first, so the stored bitmaps hold every added row before they are
     * flushed.
     */
    override fun force() {
        updateLastValues()
        if (_smallMembersUpdateMode) {
            for (item in _memberBitmaps) {
                (item as? IDataContainer)?.force()
            }
        } else {
            var i = _forceMembersSet.nextSetBit(0)
            while (i >= 0) {
                (_memberBitmaps[i] as? IDataContainer)?.force()
                i = _forceMembersSet.nextSetBit(i + 1)
            }
            _forceMembersSet.clear()
        }
    }

    /**
     * Only bitmaps that have been opened are in the array to close.
     */
    override fun close() {
        for (item in _memberBitmaps) {
            (item as? Closeable)?.close()
        }
    }
}
