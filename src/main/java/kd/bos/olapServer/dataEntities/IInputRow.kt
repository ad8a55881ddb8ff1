package kd.bos.olapServer.dataEntities

/**
 * A row being written: keys by dimension, values by measure.
 */
interface IInputRow {
    val keys: IDimensionKeys
    val values: IMeasureValues

    fun setDimensionValue(dimensionName: String, memberName: String)
    fun setDimensionValue(dimensionIndex: Int, memberIndex: Int)
    fun setMeasureValue(measureName: String, value: Any?)
    fun getDimensionName(dimensionIndex: Int): String
    fun getMemberName(dimensionIndex: Int): String
    fun getMeasureName(measureIndex: Int): String
}
