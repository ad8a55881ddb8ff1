package kd.bos.olapServer.memoryMappedFiles

/**
 * Header of a BaseStack: the base fields and then lastPosition (Long), the end of the used content.
 */
class StackMetadata(fileName: String, fileType: String, isReadonly: Boolean = false) : FlushedMetadata(fileName, fileType, Long.SIZE_BYTES, isReadonly) {
    var lastPosition: Long
        get() = fileHeadBuffer.getLong(fieldOffset)
        set(value) = fileHeadBuffer.putLong(fieldOffset, value)
}
