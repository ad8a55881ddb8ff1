package kd.bos.olapServer.collections.objectModel

/**
 * Read-only list over an array.
 */
class ImmutableArray<T>(private val items: Array<T>) : AbstractList<T>() {
    override val size: Int
        get() = items.size

    override fun get(index: Int): T = items[index]
}
