package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * A computed main measure value and its main-cube row index (-2: unknown, >= 0: existing row).
 */
class ComputingResult(var targetKeyIndexAtMainCube: Long = -2) {
    private var _measureValue: Any? = null

    fun getMeasureValue(): Any? = _measureValue

    fun setMeasureValue(v: Any?) {
        _measureValue = v
    }

    fun copy(): ComputingResult = ComputingResult(targetKeyIndexAtMainCube).also { it._measureValue = _measureValue }
}

/**
 * Cursor over computed targets, read when they are written to the main cube.
 */
interface IComputingResultIterator {
    fun next(): Boolean

    val mainCubeRowIndex: Long

    val targetValue: Any?

    val targetKey: IDimensionKeys
}

class MapEntryIterator(private val source: Iterator<Map.Entry<IDimensionKeys, ComputingResult>>) : IComputingResultIterator {
    private var _current: Map.Entry<IDimensionKeys, ComputingResult>? = null

    override fun next(): Boolean {
        _current = if (source.hasNext()) source.next() else null
        return _current != null
    }

    override val mainCubeRowIndex: Long
        get() = _current!!.value.targetKeyIndexAtMainCube

    override val targetValue: Any?
        get() = _current!!.value.getMeasureValue()

    override val targetKey: IDimensionKeys
        get() = _current!!.key
}

/**
 * Measure values where only the main measure is set; the others stay untouched (undefined).
 */
class SingleMeasureValues(private val measureCount: Int, val mainMeasureIndex: Int) : IMeasureValues {
    var mainMeasureValue: Any? = null

    override val count: Int
        get() = measureCount

    override fun get(measureIndex: Int): Any? = if (measureIndex == mainMeasureIndex) mainMeasureValue else undefined
}

/**
 * A reusable key/value buffer entry.
 */
class KeyValueEntry<K, V>(private val key: K, private var value: V) {
    fun getKey(): K = key

    fun getValue(): V = value

    fun setValue(value: V) {
        this.value = value
    }
}
