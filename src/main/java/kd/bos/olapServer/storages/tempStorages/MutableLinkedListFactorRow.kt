package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Append-only factor rows (target key, computing unit, factor values, main-cube row index,
 * result), kept in memory; computed values are written back in place.
 */
class MutableLinkedListFactorRow {
    private class Row(val key: IDimensionKeys, val calcUnitId: Int, val factors: Array<Any?>, val mainCubeRowIndex: Long) {
        var value: Any? = null
    }

    private val _rows = ArrayList<Row>()
    private var _factorCount = 0L

    /** factors are the unit's slots; undefined ones were not found. */
    fun add(targetKey: IDimensionKeys, calcUnitId: Int, factors: Array<Any?>, mainCubeRowIndex: Long) {
        _rows.add(Row(targetKey, calcUnitId, factors, mainCubeRowIndex))
        _factorCount += factors.count { it !== undefined }
    }

    fun iterator(): Cursor = Cursor()

    fun updateTargetValue(index: Int, value: Any?) {
        _rows[index].value = value
    }

    fun getFactorCount(): Long = _factorCount

    /**
     * Reads one row at a time; next() moves to the following row.
     */
    inner class Cursor : IComputingResultIterator {
        private var _index = -1

        private val row: Row
            get() = _rows[_index]

        override fun next(): Boolean = ++_index < _rows.size

        override val mainCubeRowIndex: Long
            get() = row.mainCubeRowIndex

        override val targetValue: Any?
            get() = row.value

        override val targetKey: IDimensionKeys
            get() = row.key

        @JvmName("targetKeyOf")
        fun getTargetKey(): IDimensionKeys = targetKey

        fun getCalcUnitId(): Int = row.calcUnitId

        fun getFactorArray(): Array<Any?> = row.factors

        fun getIndex(): Int = _index
    }
}
