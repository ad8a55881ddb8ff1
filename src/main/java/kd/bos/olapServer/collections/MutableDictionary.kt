package kd.bos.olapServer.collections

/**
 * Keys in indexMap and values in valueList share one row index.
 */
open class MutableDictionary<TMap : IMutableIndexMap<K>, TList : IMutableCanSetList<V>, K, V>(
        protected val indexMap: TMap,
        protected val valueList: TList) {

    val count: Int
        get() = indexMap.count

    open fun force() {
        indexMap.force()
        (valueList as? IDataContainer)?.force()
    }

    /**
     * Returns -(index + 1) when added, the index when updated, and Int.MIN_VALUE when the strategy
     * refused to add.
     */
    open fun addOrUpdate(key: K, value: V, strategy: IAddOrUpdateStrategy<V>?,
                         dataObserver: IMutableDictionaryObserver<K, V>?): Int {
        val index = indexMap.getKeyIndex(key)
        if (index < 0) {
            if (strategy != null && !strategy.canAdd()) return Int.MIN_VALUE
            // the value first: a value that cannot be stored leaves no key behind
            val addIndex = valueList.add(value)
            require(indexMap.add(key) == addIndex)
            dataObserver?.onAdded(addIndex, key, value)
            return -(addIndex + 1)
        }
        val newValue = if (strategy != null && strategy.supportModifiedValue)
            strategy.modifiedValue(valueList[index], value) else value
        valueList[index] = newValue
        dataObserver?.onUpdated(index, key, newValue)
        return index
    }
}
