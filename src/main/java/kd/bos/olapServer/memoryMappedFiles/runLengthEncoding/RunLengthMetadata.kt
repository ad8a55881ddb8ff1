/*
 * Lays out the header of a run-length list's main file. It exposes its four Int fields as
 * properties that read and write the mapped header directly. A new file gets the three width-start
 * fields set to -1 in initFile, meaning no segment uses that width yet. The segments themselves
 * are the content after this header.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.FlushedMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Main file of a run-length list: count, then the first segment index stored with 2, 3 and 4 bytes
 * (-1 when none). The segments follow as content.
 */
class RunLengthMetadata private constructor(fileName: String, heads: HeadFields, isReadonly: Boolean) : FlushedMetadata(fileName, heads, isReadonly) {

    constructor(fileName: String, isReadonly: Boolean = false) : this(fileName, HeadFields(), isReadonly)

    /**
     * Each property delegates to an IntField, so every get or set goes straight to fileHeadBuffer
     * at that field's offset.
     */
    var count by IntField(heads.countField)
    var twoByteStart by IntField(heads.twoByteStartField)
    var threeByteStart by IntField(heads.threeByteStartField)
    var fourByteStart by IntField(heads.fourByteStartField)

    private inner class IntField(private val field: FileHeadField) : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = fileHeadBuffer.getInt(field.offset)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) = fileHeadBuffer.putInt(field.offset, value)
    }

    // Runs inside the base constructor, so it uses items and not heads.
    override fun initFile(items: AbstractMetadata.AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        // The cast holds because both constructors pass a HeadFields.
        val h = items as HeadFields
        for (field in arrayOf(h.twoByteStartField, h.threeByteStartField, h.fourByteStartField)) {
            // -1 is what RunLengthListBase treats as "no range at this width".
            fileHeadBuffer.putInt(field.offset, -1)
        }
    }

    private class HeadFields : AbstractMetadata.AbstractHeadFieldCollection("RunLengthList") {
        /**
         * Each field is 4 bytes and follows the base version field in order: count comes first,
         * then the three starts, and fourByteStartField ends the header.
         */
        val countField = versionField.add(Int.SIZE_BYTES)
        val twoByteStartField = countField.add(Int.SIZE_BYTES)
        val threeByteStartField = twoByteStartField.add(Int.SIZE_BYTES)
        val fourByteStartField = threeByteStartField.add(Int.SIZE_BYTES)

        override val lastField: FileHeadField
            get() = fourByteStartField
    }
}
