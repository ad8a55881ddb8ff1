package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * The storage behind one metadata object: a header and a content region after it.
 */
interface IByteBufferResource {
    val IsReadonly: Boolean

    /**
     * Bytes stored, header included; 0 when nothing exists yet.
     */
    val length: Long

    /**
     * Maps the header: init runs on a new or empty resource, check on an existing one.
     */
    fun open(headSize: Long, fileType: String, init: (IByteBuffer) -> Unit, check: (IByteBuffer) -> Unit): IByteBuffer

    /**
     * Maps at least minSize bytes from position, growing the resource when writable.
     */
    fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer

    fun releaseBuffer(head: IByteBuffer?, content: IByteBuffer?)
}
