package kd.bos.olapServer.selects

import java.io.Closeable

import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

/**
 * Holds the read lock of every data folder of the cube and reads the rows matching the query by
 * scanning their stored keys. The partition dimensions of a row come from its partition.
 */
class QuerySession(cubeWorkspace: CubeWorkspace, private val query: Query) : IQuerySession {
    private val cube = cubeWorkspace.metadata
    private val subs = cubeWorkspace.subWorkspaces
    private val locks = ArrayList<Closeable>(subs.size)
    private val lockTime: Long
    // allowed[d][p] is true when member position p of dimension d passes; null lets all pass.
    private val allowed: Array<BooleanArray?>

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

    private inner class Reader : IQueryReader {
        private val key = IntArray(cube.dimensions.count)
        private var values: IMeasureValues? = null
        private var subIndex = -1
        private var row = -1
        private var rowCount = 0
        private val fields = SelectFieldCollection(query.getDimensions().map<Dimension, ISelectField> { DimensionField(it) }
                .plus(query.getMeasures().map { MeasureField(it) }).toTypedArray())

        override fun getSelectFields(): SelectFieldCollection = fields

        override fun next(): Boolean {
            while (true) {
                if (++row >= rowCount && !nextSub()) {
                    return false
                }
                val list = subs[subIndex].inputRowList
                val entry = list.get(row)
                val k = entry.key
                for (d in 0 until k.count) key[d] = k[d]
                if (match()) {
                    values = entry.value
                    return true
                }
            }
        }

        // Moves to the next data folder with rows and fills the dimensions its partition fixes.
        private fun nextSub(): Boolean {
            while (++subIndex < subs.size) {
                val sub = subs[subIndex]
                if (sub is PartitionCubeWorkspace) {
                    for (d in sub.metadata.dimensions.count until key.size) {
                        key[d] = sub.partitionItem.getFixedMember(cube.dimensions[d]).position
                    }
                }
                rowCount = sub.inputRowList.count
                row = 0
                if (rowCount > 0) return true
            }
            return false
        }

        private fun match(): Boolean {
            for (d in key.indices) {
                val a = allowed[d]
                if (a != null && !a[key[d]]) return false
            }
            return true
        }

        override fun close() {
            values = null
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
