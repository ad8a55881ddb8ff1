/*
 * Keeps a cached list of builders in step with the XObjectList it wraps. Reads go to the cache,
 * while add and remove change both lists. Names are unique ignoring case, and add rejects a
 * duplicate.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.tools.Res

/**
 * Ordered builders kept in one list field of their owner, with a name lookup that ignores case.
 */
open class MetadataBuilderCollection<T : MetadataItemBuilder> internal constructor(
    private val list: XObjectList, private val create: (XObject) -> T) : Iterable<T> {
    /**
     * Builders are created once, on first access, from the list's objects. Later changes must go
     * through add and remove to keep both lists aligned.
     */
    private val items: ArrayList<T> by lazy { list.mapTo(ArrayList()) { create(it) } }

    operator fun get(index: Int): T = items[index]

    operator fun get(name: String): T = tryGet(name) ?: throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_1, name)

    /**
     * A linear scan ignoring case, so "dim" finds "Dim".
     */
    fun tryGet(name: String): T? = items.firstOrNull { it.name.equals(name, true) }

    fun contains(name: String): Boolean = tryGet(name) != null

    fun add(item: T) {
        if (contains(item.name)) throw Res.getRuntimeException(Res.MetadataBuilderCollectionException_2, item.name)
        items.add(item)
        list.add(MetadataItemBuilder.xOf(item))
    }

    fun remove(name: String): T? {
        val item = tryGet(name) ?: return null
        items.remove(item)
        // Removes the backing XObject too, so after the owner is saved the object is no longer
        // reachable and is dropped from the store.
        list.remove(MetadataItemBuilder.xOf(item))
        return item
    }

    override fun iterator(): Iterator<T> = items.iterator()
}
