/*
 * Base for the builders: it holds the backing XObject and the shared kind and name fields. Ids 1
 * and 2 are taken here, so no other field may register them.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

/**
 * Base of the editable, XObject-backed metadata definitions; each has a name.
 */
abstract class MetadataItemBuilder(protected val x: XObject) {
    /**
     * An unset field reads as the empty string.
     */
    var name: String
        get() = x.getValue(NAME_FIELD) as String? ?: ""
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    companion object {
        /**
         * Lets the collections reach any builder's protected XObject.
         */
        internal fun xOf(builder: MetadataItemBuilder): XObject = builder.x
        internal val KIND_FIELD: XField = XSystemFieldContainer.registerStringField("kind", 1)
        internal val NAME_FIELD: XField = XSystemFieldContainer.registerStringField("name", 2)
    }
}
