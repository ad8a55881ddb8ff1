package kd.bos.olapServer.selects

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

/**
 * Holds the read lock of every data folder of the cube and reads the rows matching the query from
 * the member bitmaps of their stored keys. The partition dimensions of a row come from its partition.
 */
class QuerySession(cubeWorkspace: CubeWorkspace, private val query: Query) : IQuerySession {
    private val cube = cubeWorkspace.metadata
    private val subs = cubeWorkspace.subWorkspaces
    private val locks = ArrayList<Closeable>(subs.size)
    private val lockTime: Long
    // allowed[d][p] is true when member position p of dimension d passes; null lets all pass.
    private val allowed: Array<BooleanArray?>
    // Dimensions from this position on are fixed by the partition and not stored.
    private val stored = subs[0].metadata.dimensions.count

    init {
        val start = System.nanoTime()
        try {
            subs.forEach { locks.add(it.dataLock.readLock) }
        } catch (ex: Throwable) {
            close()
            throw ex
        }
        lockTime = System.nanoTime() - start
        val filter = query.getFilter()
        allowed = Array(cube.dimensions.count) { d ->
            val dim = cube.dimensions[d]
            filter[dim]?.let { item -> BooleanArray(dim.members.count).also { a -> item.members.forEach { a[it.position] = true } } }
        }
    }

    override fun createReader(): IQueryReader = Reader()

    override fun getLockTime(): Long = lockTime

    override fun close() {
        locks.asReversed().forEach { it.close() }
        locks.clear()
    }

    // Walks the matching row indexes of each data folder in turn.
    private inner class Reader : IQueryReader, IRowIndexIterator {
        private val key = IntArray(cube.dimensions.count)
        private var values: IMeasureValues? = null
        private var subIndex = -1
        private var rowCount = 0
        private var wordIndex = -1
        // The matching rows of word wordIndex not yet read.
        private var word = 0L
        override var current = -1
            private set
        // The member bitmaps of the current data folder, opened when first read.
        private val bitmaps = Array(stored) { arrayOfNulls<IMinMutableBitmap>(cube.dimensions[it].members.count) }
        private val filtered = query.getFilter().filter { it.dimension.position < stored }
        private val fields = SelectFieldCollection(query.getDimensions().map { dimensionField(it) }
                .plus(query.getMeasures().map { MeasureField(it) }).toTypedArray())

        // The output members are the filter's or all; a dimension with no member has no row to read.
        private fun dimensionField(dim: Dimension): ISelectField {
            val members = query.getFilter()[dim]?.members ?: Array(dim.members.count) { dim.members[it] }
            return when {
                dim.position >= stored || members.isEmpty() -> DimensionField(dim)
                members.size == 1 -> DimensionSelectFieldOne(dim, members[0])
                else -> DimensionSelectFieldMore(dim, Array(members.size) { MemberRows(dim, members[it]) }, members, this)
            }
        }

        override fun getSelectFields(): SelectFieldCollection = fields

        override fun next(): Boolean {
            while (word == 0L) {
                if (++wordIndex * 64 >= rowCount && !nextSub()) {
                    return false
                }
                word = matchingRows()
            }
            current = wordIndex * 64 + word.countTrailingZeroBits()
            word = word and (word - 1)
            values = subs[subIndex].inputRowList.getMeasureValues(current)
            return true
        }

        // The AND across filtered dimensions of the OR of their members' words; all rows without filter.
        private fun matchingRows(): Long {
            val left = rowCount - wordIndex * 64
            var rows = if (left >= 64) -1L else (1L shl left) - 1
            for (item in filtered) {
                var any = 0L
                for (m in item.members) any = any or bitmap(item.dimension, m).get(wordIndex)
                rows = rows and any
            }
            return rows
        }

        private fun bitmap(dim: Dimension, member: Member): IMinMutableBitmap = bitmaps[dim.position][member.position]
                ?: subs[subIndex].dataStorage.byteBufferProvider.openBitmap(dim, member).also { bitmaps[dim.position][member.position] = it }

        private fun closeBitmaps() {
            for (list in bitmaps) for (i in list.indices) {
                (list[i] as? Closeable)?.close()
                list[i] = null
            }
        }

        // Moves to the next data folder with rows whose partition passes the filter, and fills the
        // dimensions its partition fixes.
        private fun nextSub(): Boolean {
            closeBitmaps()
            while (++subIndex < subs.size) {
                val sub = subs[subIndex]
                if (sub is PartitionCubeWorkspace) {
                    for (d in sub.metadata.dimensions.count until key.size) {
                        key[d] = sub.partitionItem.getFixedMember(cube.dimensions[d]).position
                    }
                }
                rowCount = sub.inputRowList.count
                wordIndex = 0
                if (rowCount > 0 && match()) return true
            }
            return false
        }

        private fun match(): Boolean {
            for (d in stored until key.size) {
                val a = allowed[d]
                if (a != null && !a[key[d]]) return false
            }
            return true
        }

        override fun close() {
            values = null
            closeBitmaps()
        }

        // The rows of one member in the current data folder.
        private inner class MemberRows(private val dim: Dimension, private val member: Member) : IImmutableListBoolean {
            override fun get(index: Int): Boolean = getBit(bitmap(dim, member).get(index / 64), index % 64)
        }

        private inner class DimensionField(override val dimension: Dimension) : IDimensionSelectField {
            override val name: String
                get() = dimension.name
            override val current: Int
                get() = key[dimension.position]
        }

        private inner class MeasureField(private val measure: Measure) : IMeasureSelectField {
            override val name: String
                get() = measure.name
            override val current: Any?
                get() = values!![measure.position]
        }
    }
}
