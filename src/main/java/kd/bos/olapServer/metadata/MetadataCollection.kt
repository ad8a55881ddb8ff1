/*
 * Holds metadata items in order and finds them by index or by case-insensitive name, through a
 * name-to-position map built once in the constructor. Names that clash under that rule throw.
 * Subclasses change only the error messages, and the cube-entry collection adds lookup by id.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.Res

/**
 * Ordered, read-only items with a name index that ignores case. Duplicate names are refused.
 */
open class MetadataCollection<T : IMetadataItem>(private val items: List<T>) : Iterable<T> {
    private val index = HashMap<String, Int>(items.size * 2)

    init {
        items.forEachIndexed { i, item ->
            if (index.put(item.name.uppercase(), i) != null)
                throw Res.getRuntimeException(Res.MetadataCollectionException_1, item.name)
        }
    }

    val count: Int get() = items.size

    /**
     * An index out of range throws a resource message carrying the index and the size, instead of
     * the list's own exception.
     */
    open operator fun get(index: Int): T {
        if (index < 0 || index >= items.size)
            throw Res.getRuntimeException(Res.MetadataCollectionException_2, index, items.size)
        return items[index]
    }

    open operator fun get(name: String): T = tryGet(name) ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, name)

    fun tryGet(name: String): T? {
        val i = index[name.uppercase()] ?: return null
        return items[i]
    }

    fun contains(name: String): Boolean = index.containsKey(name.uppercase())

    override fun iterator(): Iterator<T> = items.iterator()
}

class DimensionCollection(items: List<Dimension>) : MetadataCollection<Dimension>(items)

class MeasureCollection(items: List<Measure>) : MetadataCollection<Measure>(items)

class MemberCollection(items: List<Member>) : MetadataCollection<Member>(items) {
    /**
     * Checking here raises the member-specific message, so the identical check in super never
     * fires.
     */
    override fun get(index: Int): Member {
        if (index < 0 || index >= count) throw Res.getRuntimeException(Res.MemberCollectionException_2, index, count)
        return super.get(index)
    }

    override fun get(name: String): Member = tryGet(name) ?: throw Res.getRuntimeException(Res.MemberCollectionException_1, name)
}

class CubeEntryCollection(items: List<kd.bos.olapServer.metadata.builds.CubeEntry>) :
    MetadataCollection<kd.bos.olapServer.metadata.builds.CubeEntry>(items) {
    /**
     * If two entries share an id, associateBy keeps the last one.
     */
    private val byId = items.associateBy { it.id }

    fun tryGetCubeNameById(id: Int): String? = byId[id]?.name

    fun getCubeNameById(id: Int): String = tryGetCubeNameById(id) ?: throw Res.getRuntimeException(Res.MetadataCollectionException_4, id)
}
