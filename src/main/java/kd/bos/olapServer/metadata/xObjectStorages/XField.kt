package kd.bos.olapServer.metadata.xObjectStorages

enum class XFieldKinds { String, Boolean, List }

/**
 * Describes one field of an XObject. The id is the key written to the store.
 */
class XField internal constructor(val id: Int, val name: String, val kind: XFieldKinds, val defaultValue: Any?)
