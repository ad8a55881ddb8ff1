package kd.bos.olapServer.memoryMappedFiles

/**
 * One header field: length bytes at offset. add gives the field that follows it.
 */
class FileHeadField(val offset: Long, val length: Int, previous: FileHeadField?) {
    val end: Long
        get() = offset + length

    fun add(length: Int): FileHeadField = FileHeadField(end, length, this)
}
