package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * Main file of a run-length list: count, then the first segment index stored with 2, 3 and 4 bytes
 * (-1 when none). The segments follow as content.
 */
class RunLengthMetadata private constructor(resource: IByteBufferResource, private val heads: HeadFields) : AbstractMetadata(resource, heads) {

    constructor(resource: IByteBufferResource) : this(resource, HeadFields())

    constructor(fileName: String, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly))

    var count: Int
        get() = getInt(heads.countField)
        set(value) = putInt(heads.countField, value)

    var twoByteStart: Int
        get() = getInt(heads.twoByteStartField)
        set(value) = putInt(heads.twoByteStartField, value)

    var threeByteStart: Int
        get() = getInt(heads.threeByteStartField)
        set(value) = putInt(heads.threeByteStartField, value)

    var fourByteStart: Int
        get() = getInt(heads.fourByteStartField)
        set(value) = putInt(heads.fourByteStartField, value)

    private fun getInt(field: FileHeadField) = fileHeadBuffer.getInt(field.offset)

    private fun putInt(field: FileHeadField, value: Int) = fileHeadBuffer.putInt(field.offset, value)

    // Runs inside the base constructor, so it uses items and not heads.
    override fun initFile(items: AbstractMetadata.AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        val h = items as HeadFields
        for (field in arrayOf(h.twoByteStartField, h.threeByteStartField, h.fourByteStartField)) {
            fileHeadBuffer.putInt(field.offset, -1)
        }
    }

    override fun force() {
        super.force()
        contentBuffer.force()
        fileHeadBuffer.force()
    }

    private class HeadFields : AbstractMetadata.AbstractHeadFieldCollection("RunLengthList") {
        val countField = versionField.add(Int.SIZE_BYTES)
        val twoByteStartField = countField.add(Int.SIZE_BYTES)
        val threeByteStartField = twoByteStartField.add(Int.SIZE_BYTES)
        val fourByteStartField = threeByteStartField.add(Int.SIZE_BYTES)

        override val lastField: FileHeadField
            get() = fourByteStartField
    }
}
