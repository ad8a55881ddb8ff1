package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt

/**
 * Int entries at 4 * index in the content of metadata. count reaches the header on force().
 */
class MutableListInt(private val metadata: ListMetadata) : IMutableCanSetListInt, IDataContainer, ICloneable<MutableListInt> {

    override var count: Int = metadata.count
        private set

    private var _buffer = metadata.contentBuffer

    override fun get(index: Int): Int {
        require(index in 0 until count)
        return _buffer.getInt(index * 4L)
    }

    override fun set(index: Int, value: Int) {
        require(index in 0 until count)
        _buffer.putInt(index * 4L, value)
    }

    override fun add(value: Int): Int {
        val index = count
        if ((index + 1) * 4L > _buffer.capacity) {
            _buffer = metadata.resize(metadata.getMinSize(index + 1, 4L) * 4L)
        }
        _buffer.putInt(index * 4L, value)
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
    override fun clone(): MutableListInt = MutableListInt(metadata).also { it.count = count }
}
