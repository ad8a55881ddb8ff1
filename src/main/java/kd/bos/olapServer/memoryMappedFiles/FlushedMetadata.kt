package kd.bos.olapServer.memoryMappedFiles

/**
 * Metadata whose force() flushes the content and the header too. The second constructor makes a
 * header of the base fields and then one field of the given bytes, at fieldOffset.
 */
abstract class FlushedMetadata(fileName: String, private val heads: AbstractHeadFieldCollection, isReadonly: Boolean) : AbstractMetadata(fileName, heads, isReadonly) {

    constructor(fileName: String, fileType: String, bytes: Int, isReadonly: Boolean) : this(fileName, object : AbstractHeadFieldCollection(fileType) {
        override val lastField = versionField.add(bytes)
    }, isReadonly)

    protected val fieldOffset: Long
        get() = heads.versionField.end

    override fun force() {
        super.force()
        contentBuffer.force()
        fileHeadBuffer.force()
    }
}
