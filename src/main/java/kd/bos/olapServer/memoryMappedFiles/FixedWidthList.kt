package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer

/**
 * Entries of width bytes at width * index in the content of metadata. count reaches the header on force().
 */
abstract class FixedWidthList(protected val metadata: ListMetadata, private val width: Long) : IDataContainer {

    var count: Int = metadata.count
        protected set

    protected var buffer = metadata.contentBuffer
        private set

    // The byte position of an existing entry.
    protected fun at(index: Long): Long {
        require(index in 0 until count)
        return index * width
    }

    // Grows the content when full (re-read buffer after), counts one more entry and returns its byte position.
    protected fun append(): Long {
        val index = count
        if ((index + 1) * width > buffer.capacity) {
            buffer = metadata.resize(metadata.getMinSize(index + 1, width) * width)
        }
        count = index + 1
        return index * width
    }

    override fun force() {
        metadata.count = count
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }
}
