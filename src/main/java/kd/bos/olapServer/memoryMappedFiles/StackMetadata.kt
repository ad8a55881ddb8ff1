package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * Header of a BaseStack: the base fields and then lastPosition (Long), the end of the used content.
 */
class StackMetadata private constructor(resource: IByteBufferResource, private val heads: HeadFields) : AbstractMetadata(resource, heads) {

    constructor(resource: IByteBufferResource, fileType: String) : this(resource, HeadFields(fileType))

    constructor(fileName: String, fileType: String, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly), fileType)

    var lastPosition: Long
        get() = fileHeadBuffer.getLong(heads.lastPositionField.offset)
        set(value) {
            fileHeadBuffer.putLong(heads.lastPositionField.offset, value)
        }

    override fun force() {
        super.force()
        contentBuffer.force()
        fileHeadBuffer.force()
    }

    private class HeadFields(fileType: String) : AbstractMetadata.AbstractHeadFieldCollection(fileType) {
        val lastPositionField = versionField.add(Long.SIZE_BYTES)

        override val lastField: FileHeadField
            get() = lastPositionField
    }
}
