/*
 * Manages a memory-mapped file made of a fixed header followed by a content area. The header
 * layout comes from an AbstractHeadFieldCollection: the file type stored as chars, a one-byte
 * format version and a long data version. The end of its lastField is both the header size and the
 * offset where content starts. The constructor opens the header through the resource and hands it
 * initFile and checkFile as callbacks. The content buffer is mapped on first access and remapped
 * larger on demand. close releases both buffers, and any header access after that throws
 * ClosedFileSystemException.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable
import java.nio.file.ClosedFileSystemException

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.tools.Res

abstract class AbstractMetadata : Closeable {

    companion object {
        /**
         * Gives the number of whole entries that fit in the buffer, clamped to Int.MAX_VALUE. For
         * example, 4096 bytes of 16-byte entries gives 256.
         */
        fun getCapacityFromByteBuffer(bufferCapacity: Long, entryBytes: Long) : Int {
            val newCapacity = bufferCapacity / entryBytes
            return if (newCapacity >= Int.MAX_VALUE) Int.MAX_VALUE else newCapacity.toInt()
        }
    }

    private val _headItems : AbstractMetadata.AbstractHeadFieldCollection
    private val _byteResource : IByteBufferResource
    private var _headBuffer : IByteBuffer? = null
    private var _contentBuffer : IByteBuffer? = null

    val IsReadonly : Boolean
        get() = _byteResource.IsReadonly

    val fileType : String
        get() = _headItems.fileType

    /**
     * The version is read and written directly in the mapped header at versionField, so it throws
     * once the metadata is closed.
     */
    var version : Long
        get() = fileHeadBuffer.getLong(_headItems.versionField.offset)
        set(value) {
            fileHeadBuffer.putLong(_headItems.versionField.offset, value)
        }

    private var lastTranId: Long = 0

    protected open fun checkFile(items: AbstractHeadFieldCollection, fileHeadBuffer : IByteBuffer)
    {
        // Each char of fileType takes Char.SIZE_BYTES (2) bytes, so the stored name is compared
        // char by char in 2-byte steps. The first mismatch throws.
        var index = items.fileTypeField.offset
        for (c in fileType)
        {
            if (fileHeadBuffer.getChar(index) != c)
            {
                throw Res.getRuntimeException(Res.AbstractMetadataException_1, fileType)
            }

            index += Char.SIZE_BYTES
        }

        index = items.fileTypeVersionField.offset
        val fv = fileHeadBuffer.getByte(index)
        // A stored format byte that differs from fileTypeVersion throws, and the error reports
        // both values.
        if (fv != fileTypeVersion)
        {
            throw Res.getRuntimeException(Res.AbstractMetadataException_2, fv, fileTypeVersion)
        }
    }

    /**
     * Writes the same layout that checkFile verifies and sets the data version to 0.
     */
    protected open fun initFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer)
    {
        var index = items.fileTypeField.offset
        for (c in fileType)
        {
            fileHeadBuffer.putChar(index, c)
            index += Char.SIZE_BYTES
        }

        index = items.fileTypeVersionField.offset
        fileHeadBuffer.putByte(index, fileTypeVersion)

        index = items.versionField.offset
        fileHeadBuffer.putLong(index, 0)
    }

    open val fileTypeVersion: Byte
        get() = 1

    val contentSize : Long
        get() = if (_byteResource.length == 0L) 0L else _byteResource.length - fileDataPosition

    protected open val fileDataPosition : Long
        get() = _headItems.lastField.end

    constructor(byteResource: IByteBufferResource, headItems: AbstractMetadata.AbstractHeadFieldCollection) {
        _headItems = headItems
        _byteResource = byteResource

        val headSize = headItems.lastField.end
        _headBuffer = _byteResource.open(headSize, headItems.fileType,
                { buffer -> this.initFile(_headItems, buffer) },
                { buffer -> this.checkFile(_headItems, buffer) });
    }

    constructor(fileName: String, headItems: AbstractMetadata.AbstractHeadFieldCollection, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)

    /**
     * Maps at least the current contentSize, so the first access covers the existing data and
     * later accesses reuse that buffer.
     */
    val contentBuffer : IByteBuffer
        get() = mapContentBuffer(contentSize)

    fun resize(minSize: Int): IByteBuffer {
        return resize(minSize.toLong())
    }

    /**
     * The buffer only grows: a request no larger than the current capacity returns the existing
     * buffer unchanged.
     */
    fun resize(minSize: Long) : IByteBuffer {
        return mapContentBuffer(minSize)
    }

    // Reuses the current buffer while it is large enough, otherwise maps a new one and releases the old.
    private fun mapContentBuffer(minSize: Long) : IByteBuffer {
        val oldBuffer = _contentBuffer
        if (oldBuffer != null && oldBuffer.capacity >= minSize)
        {
            return oldBuffer
        }

        val position = fileDataPosition
        // The new mapping is taken before the old one is released, so if mapping fails,
        // _contentBuffer still holds the old buffer.
        val newBuffer = _byteResource.mapContentBuffer(position, minSize)
        if (oldBuffer != null) {
            // Null is passed for the head buffer, so only the old content mapping is released.
            _byteResource.releaseBuffer(null, oldBuffer)
        }
        _contentBuffer = newBuffer
        return newBuffer
    }

    /**
     * Converts a requested row count into a larger capacity in rows. The byte size is raised to
     * tiers of 4 KB, 128 KB, 1 MB and 4 MB; below 64 MB it is doubled, and above that 64 MB is
     * added. Both of these last two results pass through Bits.roundTo4096.
     */
    fun getMinSize(rowCount: Int, entryBytes: Long): Int {

        if (rowCount < 0)
        {
            throw Res.getIndexOutOfBoundsException(Res.AbstractMetadataException_3, rowCount)
        }

        require(entryBytes > 0)

        val startPos = fileDataPosition

        // An Int times a Long is computed as a Long, so a large row count does not overflow here.
        var minByteSize = rowCount * entryBytes
        minByteSize += startPos

        val size64MB = (1 shl 26).toLong()
        val size4MB = (1 shl 22).toLong()
        val size1MB = (1 shl 20).toLong()
        val size128KB = (1 shl 17).toLong()
        val size4KB = (1 shl 12).toLong()

        // Example with a 17-byte header: 100 rows of 16 bytes need 1617 bytes, which becomes 4096
        // and gives (4096 - 17) / 16 = 254 rows. A need of 3,000,000 bytes would land in the 4 MB
        // tier.
        minByteSize = when {
            minByteSize < size4KB -> size4KB
            minByteSize < size128KB -> size128KB
            minByteSize < size1MB -> size1MB
            minByteSize < size4MB -> size4MB
            minByteSize < size64MB -> Bits.roundTo4096(minByteSize * 2)
            else -> Bits.roundTo4096(minByteSize + size64MB)
        }

        val newRowCount = (minByteSize - startPos) / entryBytes
        // The row count is clamped to Int.MAX_VALUE because the method returns an Int.
        return(if (newRowCount > Int.MAX_VALUE) Int.MAX_VALUE else newRowCount.toInt())
    }

    protected val fileHeadBuffer : IByteBuffer
        get() = _headBuffer ?: throw ClosedFileSystemException()

    open fun force()
    {
        // The base version only rejects read-only resources and writes nothing itself.
        if (_byteResource.IsReadonly)
        {
            throw NotSupportedException()
        }
    }

    override fun close()
    {
        _byteResource.releaseBuffer(_headBuffer, _contentBuffer)
        // The fields are nulled after release, so header access fails from then on.
        _headBuffer = null
        _contentBuffer = null
    }

    override fun toString(): String {
        return "" + this.javaClass + " : " + _byteResource
    }

    open class AbstractHeadFieldCollection(val fileType: String) {
        /**
         * Field offsets follow declaration order: the file type starts at offset 0, and each later
         * field is derived from the one before it with add.
         */
        val fileTypeField = FileHeadField(0, fileType.length * Char.SIZE_BYTES, null)
        val fileTypeVersionField = fileTypeField.add(Byte.SIZE_BYTES)
        val versionField = fileTypeVersionField.add(Long.SIZE_BYTES)

        /**
         * A subclass that appends header fields overrides this, so the header size and
         * fileDataPosition include those fields.
         */
        open val lastField: FileHeadField
            get() = versionField
    }
}
