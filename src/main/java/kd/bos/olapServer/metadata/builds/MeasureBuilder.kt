/*
 * Wraps one measure's XObject and builds a Measure at the given position with its stored value
 * type.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

/**
 * One editable measure: name and value type.
 */
class MeasureBuilder internal constructor(x: XObject) : MetadataItemBuilder(x) {
    constructor(name: String) : this(XObject()) {
        this.name = name
    }

    /**
     * Stored as the enum constant's name, and an unset field reads as decimal. A stored name that
     * is not an OlapDataTypes constant makes valueOf throw.
     */
    var dataType: OlapDataTypes
        get() = (x.getValue(DATA_TYPE_FIELD) as String?)?.let { OlapDataTypes.valueOf(it) } ?: OlapDataTypes.decimal
        set(value) {
            x.setValue(DATA_TYPE_FIELD, value.name)
        }

    fun build(position: Int): Measure = Measure(name, position, dataType)

    companion object {
        internal val DATA_TYPE_FIELD: XField = XSystemFieldContainer.registerStringField("dataType", 501)
    }
}
