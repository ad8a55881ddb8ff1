package kd.bos.olapServer.collections

interface IMutableList<T> {
    val count: Int

    operator fun get(index: Int): T

    /**
     * Returns the index of the added value.
     */
    fun add(value: T): Int
}

interface IMutableCanSetList<T> : IMutableList<T> {
    operator fun set(index: Int, value: T)
}

interface IListEqualEx<T> {
    fun isValueAtIndex(index: Int, value: T): Boolean
}

/**
 * Index from key to row; getKeyIndex gives -1 when the key is absent.
 */
interface IMutableIndexMap<K> : IDataContainer {
    val count: Int

    fun getKeyIndex(key: K): Int

    fun add(key: K): Int

    fun getKey(index: Int): K
}

interface IMutableDictionaryObserver<K, V> {
    fun onAdded(addIndex: Int, key: K, value: V)

    fun onUpdated(updateIndex: Int, key: K, value: V)
}

interface IAddOrUpdateStrategy<V> {
    /**
     * Whether an absent key may be added.
     */
    fun canAdd(): Boolean

    val supportModifiedValue: Boolean

    /**
     * The value to store when the key exists.
     */
    fun modifiedValue(current: V, newValue: V): V
}
