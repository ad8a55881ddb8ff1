/*
 * A reusable key holds one member position per dimension. RowKeyReader overwrites it in place for
 * each row read, so any holder that keeps it must store copy(). Equality holds against any
 * IDimensionKeys of the same count with the same position at every index.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IDimensionSelectField

/**
 * A mutable key: member position per dimension.
 */
class SimpleRowKey(private val cube: Cube, private val array: IntArray) : IDimensionKeys {
    constructor(cube: Cube) : this(cube, IntArray(cube.dimensions.count))

    /**
     * Writes to this array change the key itself, which is how readers refill it without
     * allocating.
     */
    fun getArray(): IntArray = array

    fun copy(): SimpleRowKey = SimpleRowKey(cube, array.copyOf())

    override val count: Int
        get() = array.size

    override fun get(dimensionIndex: Int): Int = array[dimensionIndex]

    override fun equals(other: Any?): Boolean {
        if (other !is IDimensionKeys || other.count != array.size) return false
        for (i in array.indices) {
            if (array[i] != other[i]) return false
        }
        return true
    }

    /**
     * The hash comes from the cube, so equal keys hash alike only if that function uses the same
     * array.
     */
    override fun hashCode(): Int = cube.getKeyHashcode(array)
}

/**
 * Copies the current member position of each dimension field into a key.
 */
class RowKeyReader(private val cube: Cube, private val fields: Array<IDimensionSelectField>) {
    fun read(key: SimpleRowKey) {
        val array = key.getArray()
        for (field in fields) {
            // Writes go by dimension position, so the order of the fields does not matter; a
            // dimension with no field keeps whatever the key held before.
            array[field.dimension.position] = field.current
        }
    }
}
