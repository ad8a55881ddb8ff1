/*
 * A dimension key of length zero; every index lookup throws, since no position exists.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Placeholder key with no dimensions.
 */
object EmptyDimensionKeys : IDimensionKeys {
    override val count: Int
        get() = 0

    override fun get(dimensionIndex: Int): Int {
        throw IndexOutOfBoundsException(dimensionIndex.toString())
    }
}
