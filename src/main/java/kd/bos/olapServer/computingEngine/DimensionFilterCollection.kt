/*
 * Holds a computing scope as an insertion-ordered map from dimension name to that dimension's
 * allowed members. Lookups by Dimension compare names only. Each dimension may be added once, and
 * no item may have an empty member list.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

/**
 * The members one dimension is restricted to.
 */
class DimensionFilterItem(val dimension: Dimension, val members: Array<Member>) {
    /**
     * Checked when the item is built, so every item in a collection has at least one member.
     */
    init {
        if (members.isEmpty()) {
            throw Res.getRuntimeException(Res.DimensionFilterItemException_1, dimension.name)
        }
    }
}

/**
 * A scope: allowed members per dimension; dimensions not named take every member.
 */
class DimensionFilterCollection : Iterable<DimensionFilterItem> {
    private val _items = LinkedHashMap<String, DimensionFilterItem>()

    val dimensionNames: Collection<String>
        get() = _items.keys

    fun add(item: DimensionFilterItem) {
        // putIfAbsent keeps the first item; a second item for the same dimension name raises an
        // error instead of replacing it.
        if (_items.putIfAbsent(item.dimension.name, item) != null) {
            throw Res.getRuntimeException(Res.DimensionFilterItemException_2, item.dimension.name)
        }
    }

    fun contains(dim: Dimension): Boolean = _items.containsKey(dim.name)

    operator fun get(dim: Dimension): DimensionFilterItem? = _items[dim.name]

    override fun iterator(): Iterator<DimensionFilterItem> = _items.values.iterator()
}
