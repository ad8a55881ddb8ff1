/*
 * Declares int and long list contracts by capability: read-only access, appending that returns the
 * new index, and setting by index.
 */
package kd.bos.olapServer.collections

interface IImmutableListInt {
    val count: Int

    operator fun get(index: Int): Int

    /**
     * Reads start..end (inclusive) into result[0..end - start].
     */
    fun batchGet(start: Int, end: Int, result: IntArray) {
        // For example, start 2 and end 4 fill result[0], result[1] and result[2]; result must hold
        // end - start + 1 ints.
        for (i in start..end) result[i - start] = get(i)
    }
}

interface IMutableListInt : IImmutableListInt {
    /**
     * Returns the index of the added value.
     */
    fun add(value: Int): Int
}

interface IMutableCanSetListInt : IMutableListInt {
    operator fun set(index: Int, value: Int)
}

interface IMutableCanSetListLong {
    val count: Int

    operator fun get(index: Long): Long

    operator fun set(index: Long, value: Long)

    fun add(value: Long): Int
}

interface IImmutableListBoolean {
    operator fun get(index: Int): Boolean
}
