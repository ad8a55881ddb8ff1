package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.DimensionCollection

/**
 * Packs the varying dimensions of a key into one Long (mixed radix: member counts).
 */
class LongKeyConverter(private val dimIndexes: IntArray, private val radices: LongArray) {
    fun toLong(key: IDimensionKeys): Long {
        var result = 0L
        for (i in dimIndexes.indices) {
            result = result * radices[i] + key[dimIndexes[i]]
        }
        return result
    }
}

/**
 * Equality of target keys on the dimensions the scope does not fix to one member.
 */
class TargetKeyEqualityComparer(private val dimIndexes: IntArray) {
    var converter: LongKeyConverter? = null

    fun equals(a: IDimensionKeys, b: IDimensionKeys): Boolean {
        for (i in dimIndexes) {
            if (a[i] != b[i]) return false
        }
        return true
    }

    fun hashCode(key: IDimensionKeys): Int {
        val c = converter
        if (c != null) return c.toLong(key).hashCode()
        var h = 1
        for (i in dimIndexes) h = 31 * h + key[i]
        return h
    }

    companion object {
        fun buildFromFilter(dims: DimensionCollection, filter: DimensionFilterCollection): TargetKeyEqualityComparer {
            val indexes = ArrayList<Int>()
            for (i in 0 until dims.count) {
                val item = filter[dims[i]]
                if (item == null || item.members.size > 1) indexes.add(i)
            }
            return TargetKeyEqualityComparer(indexes.toIntArray())
        }
    }
}
