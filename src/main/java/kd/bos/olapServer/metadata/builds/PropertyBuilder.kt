/*
 * Stores a cube property as a name/value pair in an XObject. It also provides a collection that
 * adds or updates properties by name.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

/**
 * One cube property.
 */
class PropertyBuilder internal constructor(x: XObject) : MetadataItemBuilder(x) {
    constructor(name: String, value: String) : this(XObject()) {
        this.name = name
        this.value = value
    }

    /**
     * An unset field reads as the empty string.
     */
    var value: String
        get() = x.getValue(VALUE_FIELD) as String? ?: ""
        set(value) {
            x.setValue(VALUE_FIELD, value)
        }

    companion object {
        internal val VALUE_FIELD: XField = XSystemFieldContainer.registerStringField("value", 201)
    }
}

class PropertyBuilderCollection internal constructor(list: XObjectList) :
    MetadataBuilderCollection<PropertyBuilder>(list, ::PropertyBuilder) {
    /** Adds the property, or replaces the value of the one with that name. */
    fun set(key: String, value: String) {
        val p = tryGet(key)
        // The lookup ignores case, so setting "Key" when "key" exists changes that entry's value
        // and keeps its stored name "key".
        if (p == null) add(PropertyBuilder(key, value)) else p.value = value
    }
}
