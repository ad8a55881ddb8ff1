package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * Header of a list of fixed-width entries: the base fields and then count (Int).
 */
open class ListMetadata private constructor(resource: IByteBufferResource, private val heads: HeadFields) : AbstractMetadata(resource, heads) {

    constructor(resource: IByteBufferResource, fileType: String) : this(resource, HeadFields(fileType))

    constructor(fileName: String, fileType: String, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly), fileType)

    var count: Int
        get() = fileHeadBuffer.getInt(heads.countField.offset)
        set(value) {
            fileHeadBuffer.putInt(heads.countField.offset, value)
        }

    override fun force() {
        super.force()
        contentBuffer.force()
        fileHeadBuffer.force()
    }

    private class HeadFields(fileType: String) : AbstractMetadata.AbstractHeadFieldCollection(fileType) {
        val countField = versionField.add(Int.SIZE_BYTES)

        override val lastField: FileHeadField
            get() = countField
    }
}
