package kd.bos.olapServer.memoryMappedFiles

/**
 * Header of a list of fixed-width entries: the base fields and then count (Int).
 */
class ListMetadata(fileName: String, fileType: String, isReadonly: Boolean = false) : FlushedMetadata(fileName, fileType, Int.SIZE_BYTES, isReadonly) {
    var count: Int
        get() = fileHeadBuffer.getInt(fieldOffset)
        set(value) = fileHeadBuffer.putInt(fieldOffset, value)
}
