package kd.bos.olapServer.metadata

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Splits a cube by the members of its partition dimensions (the last dimensions of the cube).
 * Each combination of their members is one item; a cube without them has no items.
 */
class CubePartition(val dimensions: List<Dimension>) {
    val items: List<IPartitionItem>

    init {
        var total = if (dimensions.isEmpty()) 0 else 1
        for (d in dimensions) total *= d.members.count
        items = List(total) { PartitionItem(it) }
    }

    /** Position of the item that holds key, from its members on the partition dimensions. */
    fun getPartitionPosition(key: IDimensionKeys): Int {
        var position = 0
        for (d in dimensions) position = position * d.members.count + key[d.position]
        return position
    }

    private inner class PartitionItem(override val position: Int) : IPartitionItem {
        private val fixed: Array<Member>

        init {
            var rest = position
            val ms = arrayOfNulls<Member>(dimensions.size)
            for (i in dimensions.indices.reversed()) {
                val members = dimensions[i].members
                ms[i] = members[rest % members.count]
                rest /= members.count
            }
            fixed = ms.requireNoNulls()
        }

        override val key: String = fixed.joinToString("_") { it.name }

        override fun getFixedMember(dimension: Dimension): Member = fixed[dimensions.indexOf(dimension)]
    }
}
