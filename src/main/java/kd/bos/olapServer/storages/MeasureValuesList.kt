/*
 * Stores measure values column by column, one mutable list per measure, and exposes them as one
 * list of rows. A row's position is the index it shares across all the column lists. add and set
 * spread a row out to every column, while get returns a lazy view that reads the columns when
 * accessed. force and close are passed on to each column that is a data container or a Closeable.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.tools.Res

internal class MeasureValuesList(val measures: Array<IMutableCanSetList<Any?>>) : IMutableCanSetList<IMeasureValues>, IDataContainer {

    /**
     * Each measure is appended to its own column, and every column must return the same position.
     * For example, if column 0 returns 7 and column 1 returns 8, the row is misaligned and an
     * exception is thrown. With no measures the result stays -1.
     */
    override fun add(value: IMeasureValues): Int {
        require(value.count == measures.size)
        var index = -1
        for (i in measures.indices) {
            val measure = measures[i]
            val index2 = measure.add(value[i])
            if (index == -1) {
                index = index2
            } else if (index != index2) {
                throw Res.getRuntimeException(Res.MeasureValuesListException_1, i, index, index2)
            }
        }
        return index
    }

    override fun set(index: Int, value: IMeasureValues) {
        require(value.count == measures.size)
        for (i in measures.indices) {
            val measure = measures[i]
            val item = value[i]
            // undefined values leave the stored value unchanged
            if (item !== undefined)
                measure[index] = item
        }
    }

    /**
     * No values are copied here, so later sets at this index show through the returned view.
     */
    override fun get(index: Int): IMeasureValues {
        return LazyMeasureValues(index, measures)
    }

    operator fun get(index: Int, measureIndex: Int): Any? {
        // The row bound comes from count, which is the first column's length.
        require(index in 0..(this.count - 1))
        require(measureIndex in measures.indices)
        return measures[measureIndex][index]
    }

    /**
     * Relies on every column staying the same length, which add enforces.
     */
    override val count: Int
        get() = if (measures.isEmpty())
            0
        else
            measures[0].count

    override fun force() {
        for (list in measures) {
            (list as? IDataContainer)?.force()
        }
    }

    override fun close() {
        for (list in measures) {
            (list as? Closeable)?.close()
        }
    }

    private class LazyMeasureValues(val index: Int, val measures: Array<IMutableCanSetList<Any?>>) : IMeasureValues {
        override val count: Int
            get() = measures.size

        override fun get(measureIndex: Int): Any? {
            return measures[measureIndex][index]
        }

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append('[')
            measures.forEachIndexed { i: Int, measure: IMutableCanSetList<Any?> ->
                if (i > 0 && i < measures.size) {
                    sb.append(',')
                }
                sb.append(measure[index])
            }
            sb.append(']')
            return sb.toString()
        }
    }
}
