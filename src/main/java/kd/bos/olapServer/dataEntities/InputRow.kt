/*
 * Builds one mutable row that holds one member position per cube dimension and one value per
 * measure, for callers that take an IInputRow. Name-based setters look up dimensions, members and
 * measures in the Cube and write their positions into two backing arrays. The keys and values
 * views read those same arrays, so a later setter call or reset changes what earlier readers see.
 * Keys start at -1 and values start as undefined, and reset restores both so the instance can be
 * refilled.
 */
package kd.bos.olapServer.dataEntities

import java.util.Arrays
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member

class InputRow(private val cube: Cube) : IInputRow {

    //new 这个InputRow的时候默认就创建了相应维度的DImensionKeys
    private val keysObj = DimensionKeys(IntArray(cube.dimensions.count, { -1 }), this.cube)
    /**
     * Measures start as undefined, so allValuesIsUndefined reports true for a row in which no
     * measure was set.
     */
    private val valuesObj = MeasureValues(Array<Any?>(cube.measures.count, { undefined }))

    override fun setDimensionValue(dimensionName: String, memberName: String) {
        val dim: Dimension = cube.dimensions[dimensionName]
        val member = dim.members[memberName]
        setDimensionValue(dim, member)
    }

    fun setDimensionValue(dimension: Dimension, member: Member) {
        // Stores the member's position, not the member, in the dimension's slot, and does not
        // check the range here.
        keysObj.keys[dimension.position] = member.position
    }

    override fun setDimensionValue(dimensionIndex: Int, memberIndex: Int) {
        keysObj.keys[dimensionIndex] = memberIndex
    }

    override fun setMeasureValue(measureName: String, value: Any?) {
        val measure = cube.measures.get(measureName)
        setMeasureValue(measure, value)
    }

    fun setMeasureValue(measure: Measure, value: Any?) {
        valuesObj.values[measure.position] = value
    }

    fun setMeasureValue(measureIndex: Int, value: Any?) {
        valuesObj.values[measureIndex] = value
    }

    /**
     * Restores both arrays to their initial fill so that the same instance can be reused for the
     * next row.
     */
    fun reset() {
        keysObj.reset()
        valuesObj.reset()
    }

    override val keys: IDimensionKeys
        get() = keysObj

    override val values: IMeasureValues
        get() = valuesObj

   override fun getDimensionName(dimensionIndex: Int): String {
        return cube.dimensions[dimensionIndex].name
    }

   override fun getMemberName(dimensionIndex: Int): String {
        val d: Dimension = cube.dimensions[dimensionIndex]
        // Looks up the member by its stored position, so an unset dimension passes -1 to the
        // member lookup.
        return d.members[keysObj.keys[dimensionIndex]].name
    }

    override fun getMeasureName(measureIndex: Int): String {
        return cube.measures[measureIndex].name
    }

    private class DimensionKeys internal constructor(val keys: IntArray, private val cube: Cube) : IDimensionKeys {

        override val count: Int
            get() = keys.size

        override fun get(dimensionIndex: Int): Int {
            return keys[dimensionIndex]
        }

        fun reset() {
            keys.fill(-1)
        }

        /**
         * Compares positions with any IDimensionKeys of the same count, so it can match other
         * implementations, while hashCode delegates to the cube.
         */
        override fun equals(other: Any?): Boolean {
            if (other is IDimensionKeys) {
                if (other.count == keys.size) {
                    for (i in keys.indices) {
                        if (other.get(i) != keys[i]) {
                            return false
                        }
                    }
                    return true
                }
            }
            return false
        }

        override fun hashCode(): Int {
            return cube.getKeyHashcode(keys)
        }

        override fun toString(): String {
            return addTo(StringBuilder()).toString()
        }

        fun addTo(sb: StringBuilder): StringBuilder {
            for (dim in cube.dimensions) {
                val memberPosition = keys[dim.position]
                val count = dim.members.count
                // Any out-of-range position, including an unset -1, prints as <Error> instead of
                // throwing; for example, position 5 in a dimension with 3 members.
                val value = if (0 > memberPosition || count <= memberPosition) "<Error>" else dim.members.get(memberPosition).name
                // Prefixes ", " to every entry except the dimension at position 0.
                sb.append("" + (if (dim.position > 0) ", " else "") + "" + dim.name + '=' + value)
            }
            return sb
        }
    }

     class MeasureValues internal constructor(internal val values: Array<Any?>) : IMeasureValues {

        override val count: Int
            get() = values.size

        override fun get(measureIndex: Int): Any? {
            return values[measureIndex]
        }

        fun reset() {
            values.fill(undefined)
        }

        override fun toString(): String {
            return Arrays.toString(values)
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        keysObj.addTo(sb)
        for (measure in cube.measures) {
            // Appends each measure after the keys in the same name=value form, using string
            // concatenation on whatever value is stored.
            sb.append(", " + measure.name + '=' + "" + valuesObj[measure.position])
        }
        return sb.toString()
    }
}
