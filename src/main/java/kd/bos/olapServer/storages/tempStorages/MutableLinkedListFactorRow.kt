package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Append-only chunks of factor rows (target key, computing unit, factor values, main-cube row
 * index, result) in temp-pool buffers; computed values are written back in place.
 */
class MutableLinkedListFactorRow {
    fun iterator(): Cursor {
        TODO("compute")
    }

    fun updateTargetValue(index: Int, value: Any?) {
        TODO("compute")
    }

    fun getFactorCount(): Long {
        TODO("compute")
    }

    /**
     * Reads one row at a time; next() moves to the following row.
     */
    inner class Cursor : IComputingResultIterator {
        override fun next(): Boolean {
            TODO("compute")
        }

        override val mainCubeRowIndex: Long
            get() = TODO("compute")

        override val targetValue: Any?
            get() = TODO("compute")

        override val targetKey: IDimensionKeys
            get() = TODO("compute")

        @JvmName("targetKeyOf")
        fun getTargetKey(): IDimensionKeys = targetKey

        fun getCalcUnitId(): Int {
            TODO("compute")
        }

        fun getFactorArray(): Array<Any?> {
            TODO("compute")
        }

        fun getIndex(): Int {
            TODO("compute")
        }
    }
}
