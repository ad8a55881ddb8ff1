package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.metadata.Cube

/**
 * Key row of a cube with value equality: equal to any IDimensionKeys with the same keys, and the
 * same hash as InputRow's keys (cube.getKeyHashcode).
 */
abstract class DimensionKeysBase(private val cube: Cube) : IDimensionKeys {

    override val count: Int
        get() = cube.dimensions.count

    open fun equals(other: IDimensionKeys): Boolean {
        if (other.count != count) return false
        for (i in 0 until count) {
            if (other[i] != get(i)) return false
        }
        return true
    }

    override fun equals(other: Any?): Boolean = other is IDimensionKeys && equals(other)

    override fun hashCode(): Int = cube.getKeyHashcode(IntArray(count) { get(it) })

    override fun toString(): String {
        val sb = StringBuilder()
        for (i in 0 until count) {
            val dim = cube.dimensions[i]
            val position = get(i)
            val value = if (position < 0 || position >= dim.members.count) "<Error>" else dim.members[position].name
            sb.append(if (i > 0) ", " else "").append(dim.name).append('=').append(value)
        }
        return sb.toString()
    }
}
