/*
 * Stores result cells keyed by a coordinate tuple, with one member per dimension, and each cell
 * holds a MetricLinkedList of measure values. The dimension map only fixes the expected coordinate
 * count, and get and set reject arrays of any other length. When isFromQuery is true, set creates
 * no cell for a null value. The iterator and toString show only cells whose measures have non-null
 * values.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

class CellSet(dimensions: Array<String>, measures: Array<String>) {
    private val valueMap = HashMap<MembersKey, MetricLinkedList>()
    private val selectAxes = HashMap<String, Int>()
    private val measures = ArrayList<String>()
    var isFromQuery = false

    init {
        for (i in dimensions.indices) {
            selectAxes[dimensions[i]] = i
        }

        for (measure in measures) {
            this.measures.add(measure)
        }
    }

    /**
     * Returns null both when no cell exists for the coordinates and when the cell lacks
     * metricName.
     */
    fun get(coordinates: Array<String>, metricName: String): Any? {
        if (coordinates.size != this.selectAxes.size) {
            throw Res.getRuntimeException(Res.CellSetException_1, this.selectAxes.size)
        }

        val key = MembersKey(coordinates)
        val list = valueMap[key]
        if (list != null) {
            return list.getValue(metricName)
        } else {
            return null
        }
    }

    fun set(coordinates: Array<String>, metricName: String, metricValue: Any?) {
        if (coordinates.size != this.selectAxes.size) {
            throw Res.getRuntimeException(Res.CellSetException_1, this.selectAxes.size)
        }

        val key = MembersKey(coordinates)
        val metricsLink = valueMap[key]
        if (metricsLink == null) {
            // Outside query mode, a null still creates the cell; in query mode, a null for a new
            // coordinate is dropped. The stored key wraps a copy, so later changes to the caller's
            // array cannot alter a map key, while the lookup key above can use the caller's array
            // directly.
            if (metricValue != null || !isFromQuery) {
                val newLink = MetricLinkedList()
                newLink.update(metricName, metricValue, isFromQuery)
                valueMap.put(MembersKey(coordinates.copyOf()), newLink)
            }
        } else {
            metricsLink.update(metricName, metricValue, isFromQuery)
        }
    }

    val count: Int
        get() = valueMap.size

    fun getMetricEntries(measureName: String): Iterator<Pair<MembersKey, Any>> {
        return Itr(measureName)
    }

    /**
     * Yields only entries whose value for measureName is non-null. hasNext advances the underlying
     * cursor itself, so each hasNext must be followed by exactly one next. A second hasNext skips
     * a match, and next without hasNext fails the non-null assertions.
     */
    inner class Itr(private val measureName: String) : Iterator<Pair<MembersKey, Any>> {
        private var cursor: Iterator<Map.Entry<MembersKey, MetricLinkedList>> =
            valueMap.iterator()
        private var currentKeys: MembersKey? = null
        private var currentValue: Any? = null

        override fun hasNext(): Boolean {
            while (cursor.hasNext()) {
                val entry = cursor.next()
                currentValue = entry.value.getValue(measureName)
                if (currentValue != null) {
                    currentKeys = entry.key
                    return true
                }
            }

            return false
        }

        override fun next(): Pair<MembersKey, Any> {
            return Pair(currentKeys!!, currentValue!!)
        }
    }

    override fun toString(): String {
        val result = StringBuilder()
        for (elem in valueMap.entries) {
            val row = entryToString(elem)
            if (row.isNotEmpty()) {
                if (result.isNotEmpty()) {
                    result.append("\n")
                }
                result.append(row)
            }
        }
        return result.toString()
    }

    /**
     * Formats a cell as its keys followed by its values, prefixing each measure name only when
     * more than one measure was declared. For example, keys A and B with the single measure x set
     * to 5 give "[A, B, 5]". If no declared measure has a value, it returns an empty builder, so
     * toString omits the row.
     */
    private fun entryToString(entry: Map.Entry<MembersKey, MetricLinkedList>): StringBuilder {
        val result = StringBuilder("[")
        var invalidFlg = true
        if (entry.key.count > 0) {
            result.append(entry.key.getKey(0))
        }
        val count = entry.key.count
        for (i in 1..<count) {
            result.append(", " + entry.key.getKey(i))
        }

        for (m in measures) {
            val value = entry.value.getValue(m)
            if (value != null) {
                invalidFlg = false
                result.append(", ")
                if (measures.size > 1) {
                    result.append(m + "=")
                }
                result.append("" + value)
            }
        }

        if (invalidFlg) {
            return StringBuilder()
        } else {
            result.append("]")
            return result
        }
    }
}
