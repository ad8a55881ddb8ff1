package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.DataOutput

/**
 * count ints taken from iterator, written on demand.
 */
class IntArrayOutputStream(private val iterator: IntIterator, val count: Int) {

    /**
     * Writes count and then the ints, each as 4 bytes.
     */
    fun writeTo(output: DataOutput) {
        output.writeInt(count)
        for (i in 0 until count) output.writeInt(iterator.nextInt())
    }
}
