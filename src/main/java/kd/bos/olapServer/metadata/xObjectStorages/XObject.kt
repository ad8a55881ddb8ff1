/*
 * Holds one object's field values keyed by field id and loads them from its session's storage on
 * first read. List fields arrive from storage as id arrays and are replaced by XObjectList
 * wrappers on first access. The loading flag stops values written during a load from marking the
 * object dirty. __getValues turns lists back into id arrays for saving and visits each referenced
 * object, so the session can assign ids and continue its walk.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.tools.Res

/**
 * A persistent object: field values by field id, an id (0 while new) and its state flags. Changes
 * made outside loading mark it dirty.
 */
class XObject {
    private val _values = HashMap<Int, Any?>()
    private var _id = 0
    private var _loading = false
    private var _loaded = false
    private var _dirty = false

    var session: XObjectSession? = null
        private set

    val id: Int get() = _id

    fun isLoading(): Boolean = _loading
    fun isNew(): Boolean = _id == 0
    fun isLoaded(): Boolean = _loaded

    fun getValue(field: XField): Any? {
        val s = session
        // Lazy load: only an attached object that has been stored (id not 0), and is neither
        // loaded nor loading, fetches its stored values.
        if (!_loaded && !_loading && _id != 0 && s != null)
            __loadObject(this, s.storage.getFieldValues(_id), s)
        val value = _values[field.id]
        // A list field without a wrapper gets one here. A stored id array is resolved through the
        // session, an absent value gives an empty list, and either result replaces the raw value.
        if (field.kind == XFieldKinds.List && value !is XObjectList) {
            val list = XObjectList(this, field)
            if (value is IntArray) {
                if (s == null) throw Res.getRuntimeException(Res.XObjectException_2, _id, field.name)
                XObjectList.__addFromDatabase(list, s, value)
            }
            _values[field.id] = list
            return list
        }
        // containsKey tells an explicit null apart from an unset field, which falls back to the
        // field's default.
        return if (_values.containsKey(field.id)) value else field.defaultValue
    }

    fun setValue(field: XField, value: Any?) {
        // List fields are changed through their XObjectList and are never replaced.
        if (field.kind == XFieldKinds.List) throw Res.getRuntimeException(Res.XObjectException_3, field.name)
        if (!_loading) _dirty = true
        _values[field.id] = value
    }

    companion object {
        internal fun __markDirty(o: XObject) {
            if (!o._loading) o._dirty = true
        }

        internal fun __loadObject(o: XObject, values: Map<Int, Any?>, session: XObjectSession) {
            o._loading = true
            try {
                // Values already set in memory win over stored ones, so edits made before the load
                // survive it.
                for ((k, v) in values) if (!o._values.containsKey(k)) o._values[k] = v
                o.session = session
                o._loaded = true
            } finally {
                o._loading = false
            }
        }

        internal fun __attach(o: XObject, id: Int, session: XObjectSession) {
            o._id = id
            o.session = session
        }

        /** The stored form of the fields; visit sees each referenced object first (it gives new ones ids). */
        internal fun __getValues(o: XObject, visit: (XObject) -> Unit): Map<Int, Any?> {
            val map = HashMap<Int, Any?>()
            for ((k, v) in o._values) {
                map[k] = when (v) {
                    is XObjectList -> {
                        v.iteratorWithoutLoad().forEach(visit)
                        XObjectList.__getItemIds(v).toIntArray()
                    }
                    is IntArray -> {
                        // An id array that was never wrapped still has its objects visited,
                        // fetched through this object's session.
                        v.forEach { visit(o.session!!.getObject(it)) }
                        v
                    }
                    else -> v
                }
            }
            // Clears the dirty flag because the returned map is what gets stored.
            o._dirty = false
            return map
        }

        @PublishedApi
        internal fun beginLoading(o: XObject, id: Int) {
            o._id = id
            o._loading = true
        }

        @PublishedApi
        internal fun endLoading(o: XObject) {
            o._loading = false
        }

        /** Runs block with o in loading state and id set, so nothing it sets marks o dirty. */
        inline fun loading(o: XObject, id: Int, block: () -> Unit) {
            beginLoading(o, id)
            try {
                block()
            } finally {
                endLoading(o)
            }
        }
    }
}
