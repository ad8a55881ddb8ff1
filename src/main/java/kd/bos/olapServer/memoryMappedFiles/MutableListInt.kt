/*
 * A memory-mapped list of Int values, 4 bytes each, over a ListMetadata's content. Int indexes are
 * widened to Long for at, which checks each one. add grows the file through append.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IMutableCanSetListInt

class MutableListInt(metadata: ListMetadata) : FixedWidthList(metadata, 4L), IMutableCanSetListInt, ICloneable<MutableListInt> {

    override fun get(index: Int): Int = buffer.getInt(at(index.toLong()))

    override fun set(index: Int, value: Int) {
        buffer.putInt(at(index.toLong()), value)
    }

    override fun add(value: Int): Int {
        append().let { buffer.putInt(it, value) }
        // This is the index of the value just added, because append has already raised count.
        return count - 1
    }

    // A view on the same file with its own count.
    override fun clone(): MutableListInt = MutableListInt(metadata).also { it.count = count }
}
