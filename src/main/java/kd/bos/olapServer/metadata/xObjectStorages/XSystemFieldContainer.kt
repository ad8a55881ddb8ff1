/*
 * Registers each field once, keyed both by id and by name, and returns the descriptor that
 * getValue and setValue use. The builders' companion objects call it when they are initialized.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.tools.Res

/**
 * Process-wide registry of the fixed-id fields. The ids are the on-disk format.
 */
object XSystemFieldContainer {
    private val fields = HashMap<Int, XField>()
    private val names = HashMap<String, XField>()

    fun registerStringField(name: String, id: Int): XField = register(name, id, XFieldKinds.String, null)
    /**
     * Boolean fields default to false; string and list fields default to null.
     */
    fun registerBooleanField(name: String, id: Int): XField = register(name, id, XFieldKinds.Boolean, false)
    fun registerListField(name: String, id: Int): XField = register(name, id, XFieldKinds.List, null)

    @Synchronized
    private fun register(name: String, id: Int, kind: XFieldKinds, defaultValue: Any?): XField {
        // A clash on either the id or the name throws, for example a second field registered with
        // id 2.
        if (fields.containsKey(id) || names.containsKey(name))
            throw Res.getRuntimeException(Res.XObjectException_1, name, id)
        val field = XField(id, name, kind, defaultValue)
        fields[id] = field
        names[name] = field
        return field
    }
}
