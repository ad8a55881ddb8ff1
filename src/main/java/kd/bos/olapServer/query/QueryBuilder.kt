package kd.bos.olapServer.query

import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.DimensionFilterItem
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.selects.Query

/**
 * Builds a Query whose filter is the AND across dimensions of the members given for each. A
 * dimension given twice keeps the members common to both.
 */
class QueryBuilder(cube: Cube) {
    private val _filters = LinkedHashMap<Dimension, Array<Member>>()

    fun addFilter(dimension: Dimension, members: Array<Member>) {
        val old = _filters[dimension]
        _filters[dimension] = if (old == null) members else old.filter { members.contains(it) }.toTypedArray()
    }

    fun addFilter(filter: DimensionFilterCollection) {
        filter.forEach { addFilter(it.dimension, it.members) }
    }

    val query: Query
        get() = Query(DimensionFilterCollection().apply {
            _filters.forEach { add(DimensionFilterItem(it.key, it.value)) }
        })
}
