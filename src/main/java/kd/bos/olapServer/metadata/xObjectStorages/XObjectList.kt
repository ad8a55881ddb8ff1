/*
 * Holds the child objects of one owner XObject for a single field, as a mutable collection that
 * tells apart changes made by callers from items filled in while loading. Content changes mark
 * both the list and its owner dirty through XObject.__markDirty, while adds made during the
 * owner's loading and __addFromDatabase only set the fromDatabase flag. Iterating and removeIf
 * first load, once, each item that is neither new nor loaded, reading its field values from the
 * owner's session storage. contains, removeAll and iteratorWithoutLoad skip that step.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.memoryMappedFiles.dynamicData.IntArrayOutputStream

internal class XObjectList(val owner:XObject,private val field:XField):MutableCollection<XObject>{
    private var _fromDatabase = false
    private var _dirty = false
    private val _items = ArrayList<XObject>();
    private var _itemsLoaded = false;
    fun get(index:Int):XObject { return _items[index] }
    override val size: Int get() = _items.size
    override fun isEmpty(): Boolean { return _items.isEmpty(); }

    val fromDatabase:Boolean get()=_fromDatabase
    val isDirty:Boolean get()=_dirty
    /**
     * While the owner is loading, the item counts as stored data, so the owner is not marked
     * dirty.
     */
    override fun add(element: XObject): Boolean {
        return if(owner.isLoading()) {
            _fromDatabase=true
            _items.add(element)
        } else {
            XObject.__markDirty(owner)
            _dirty=true
            _items.add(element)
        }
    }

    override fun addAll(elements: Collection<XObject>): Boolean {
        // Empty input returns false without touching the dirty flags.
        if(elements.isEmpty())return false
        XObject.__markDirty(owner)
        _dirty=true
        return _items.addAll(elements);
    }

    override fun clear() {
        // Clearing an already empty list leaves the list and owner clean.
        if(_items.isNotEmpty()){
            _items.clear()
            XObject.__markDirty(owner)
            _dirty=true
        }
    }
    override fun iterator(): MutableIterator<XObject> {
        loadAllItems()
        return Itr(_items.iterator())
    }

    fun iteratorWithoutLoad(): MutableIterator<XObject> { return Itr(_items.iterator()) }
    /**
     * Runs at most once per list, because _itemsLoaded is set even when the owner has no session,
     * so a later call never retries the load.
     */
    private fun loadAllItems(){
        if(!_itemsLoaded) {
            val session = owner.session
            if(session != null) {
                var needLoadObjects:HashMap<Int,XObject>? = null
                // Items are keyed by id, so entries sharing an id are loaded once.
                for(item in _items)if(!item.isNew() && !item.isLoaded()){
                    if(needLoadObjects == null) needLoadObjects = HashMap<Int,XObject>()
                    needLoadObjects[item.id] = item
                }
                needLoadObjects?.let{
                    if(it.isNotEmpty()) {
                        for (entry in it.entries) {
                            val values = session.storage.getFieldValues(entry.key)
                            XObject.__loadObject(entry.value, values, session)
                        }
                    }
                }
            }
            _itemsLoaded = true
        }

    }
    /**
     * Matches by identity rather than equals, and loads all items first through removeIf.
     */
    override fun remove(element: XObject): Boolean { return removeIf { it===element }}
    @kotlin.jvm.JvmName("removeIf")
    fun removeIf(predicate:(XObject)->Boolean):Boolean{
        loadAllItems()
        var result = _items.removeIf(predicate)
        if(result) {
            XObject.__markDirty(owner)
            _dirty=true
        }
        return result
    }

    /**
     * Unlike removeIf, this compares with equals and does not load items first.
     */
    override fun removeAll(elements: Collection<XObject>): Boolean {
        var result = _items.removeAll(elements)
        if(result) {
            XObject.__markDirty(owner)
            _dirty=true
        }
        return result
    }

    override fun retainAll(elements: Collection<XObject>): Boolean { return removeIf { it !in elements } }

    override fun contains(element: XObject): Boolean { return _items.contains(element) }

    override fun containsAll(elements: Collection<XObject>): Boolean { return _items.containsAll(elements) }

    private inner class Itr(private val items:MutableIterator<XObject>):MutableIterator<XObject>{
        override fun hasNext(): Boolean { return items.hasNext() }

        override fun next(): XObject { return items.next() }

        /**
         * Removal through the iterator dirties the list and owner like the other removal paths.
         */
        override fun remove() {
            items.remove()
            XObject.__markDirty(owner)
            _dirty=true
        }
    }
    private class IdItr(private val items:Iterator<XObject>):IntIterator(){
        override fun nextInt(): Int { return items.next().id }
        override fun hasNext(): Boolean { return items.hasNext() }
    }

    internal companion object{
        /**
         * Resolves each stored id through the session and appends the objects without marking the
         * list or owner dirty.
         */
        internal fun __addFromDatabase(list:XObjectList, session:XObjectSession, itemIds:IntArray) {
            list._items.ensureCapacity(itemIds.size)
            for(itemId in itemIds){ list._items.add(session.getObject(itemId)) }
            list._fromDatabase=true
        }
        /**
         * Streams the ids in list order, with the count given up front.
         */
        internal fun __getItemIds(list:XObjectList):IntArrayOutputStream = IntArrayOutputStream(IdItr(list._items.iterator()), list._items.size)
    }
}
