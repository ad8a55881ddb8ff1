/*
 * Represents a cell pattern as one member position per cube dimension, with -1 for a free
 * dimension. Equality and hash compare the array contents, so two patterns parsed from the same
 * text count as one HashMap key. parse builds a pattern from comma-separated text and rejects a
 * dimension named twice.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.tools.Res

/**
 * The member position each dimension is fixed to, -1 where it is not fixed. Parsed from a
 * dimAndMembers text: "A001" names a main-dimension member, "Period.M01,Account.A001" names
 * members of several dimensions.
 */
class OverrideData(private val positions: IntArray) {
    val count: Int
        get() = positions.size

    operator fun get(i: Int): Int = positions[i]

    override fun equals(other: Any?): Boolean = other is OverrideData && positions.contentEquals(other.positions)

    override fun hashCode(): Int = positions.contentHashCode()

    companion object {
        fun parse(cube: Cube, mainDim: Dimension?, dimAndMembers: String): OverrideData {
            val dims = cube.dimensions
            val positions = IntArray(dims.count) { -1 }
            // Split on every comma and trimmed; the text before the first dot names the dimension,
            // so a member name may contain dots but a dimension name may not, and "Period.M01,
            // Account.A001" sets two positions.
            for (part in dimAndMembers.split(',')) {
                val text = part.trim()
                val dot = text.indexOf('.')
                val dim = if (dot < 0) {
                    mainDim ?: throw Res.getRuntimeException(Res.OverrideDataException_1, dimAndMembers)
                } else dims[text.substring(0, dot).trim()]
                val member = dim.members[if (dot < 0) text else text.substring(dot + 1).trim()]
                // A second part for a dimension already set, as in "Period.M01,Period.M02", is an
                // error rather than an overwrite.
                if (positions[dim.position] != -1) {
                    throw Res.getRuntimeException(Res.OverrideDataException_2, dimAndMembers, dim.name)
                }
                positions[dim.position] = member.position
            }
            return OverrideData(positions)
        }
    }
}
