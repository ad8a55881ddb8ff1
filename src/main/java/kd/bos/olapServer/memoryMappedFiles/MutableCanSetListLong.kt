/*
 * A memory-mapped list of Long values, 8 bytes each, over a ListMetadata's content. at checks
 * every index, and add grows the file through append. The count reaches the header only on
 * force().
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IMutableCanSetListLong

class MutableCanSetListLong(metadata: ListMetadata) : FixedWidthList(metadata, 8L), IMutableCanSetListLong, ICloneable<MutableCanSetListLong> {

    override fun get(index: Long): Long = buffer.getLong(at(index))

    override fun set(index: Long, value: Long) {
        buffer.putLong(at(index), value)
    }

    override fun add(value: Long): Int {
        append().let { buffer.putLong(it, value) }
        // This is the index of the value just added, because append has already raised count.
        return count - 1
    }

    // A view on the same file with its own count.
    override fun clone(): MutableCanSetListLong = MutableCanSetListLong(metadata).also { it.count = count }
}
