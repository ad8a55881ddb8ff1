package kd.bos.olapServer.memoryMappedFiles.dynamicData

/**
 * count ints taken from iterator, in order (the ids of a stored object list).
 */
class IntArrayOutputStream(private val iterator: IntIterator, val count: Int) {
    fun toIntArray() = IntArray(count) { iterator.nextInt() }
}
