package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong

/**
 * Long entries at 8 * index in the content of metadata. count reaches the header on force().
 */
class MutableCanSetListLong(private val metadata: ListMetadata) : IMutableCanSetListLong, IDataContainer, ICloneable<MutableCanSetListLong> {

    override var count: Int = metadata.count
        private set

    private var _buffer = metadata.contentBuffer

    override fun get(index: Long): Long {
        require(index in 0 until count)
        return _buffer.getLong(index * 8L)
    }

    override fun set(index: Long, value: Long) {
        require(index in 0 until count)
        _buffer.putLong(index * 8L, value)
    }

    override fun add(value: Long): Int {
        val index = count
        if ((index + 1) * 8L > _buffer.capacity) {
            _buffer = metadata.resize(metadata.getMinSize(index + 1, 8L) * 8L)
        }
        _buffer.putLong(index * 8L, value)
        count = index + 1
        return index
    }

    override fun force() {
        metadata.count = count
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }

    // A view on the same file with its own count.
    override fun clone(): MutableCanSetListLong = MutableCanSetListLong(metadata).also { it.count = count }
}
