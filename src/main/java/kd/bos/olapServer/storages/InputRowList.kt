/*
 * A dictionary from dimension keys to measure values, stored as a key index map and a value list
 * kept in step by row index. Writes set a dirty flag, and force flushes and bumps the change
 * version only when something changed. New rows are capped at MAX_COUNT. Rows can be read by key,
 * by key and measure position, or by row index.
 */
package kd.bos.olapServer.storages

import java.util.AbstractMap

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.MutableDictionary
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.verify
import kd.bos.olapServer.tools.Res

/**
 * cube storage中的输入行
 */
class InputRowList(
        keysIndexMap: IMutableIndexMap<IDimensionKeys>,
         valuesList: IMutableCanSetList<IMeasureValues>,
private val versionManager: ChangeVersionManager) :
        MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<IMeasureValues>, IDimensionKeys, IMeasureValues>(keysIndexMap,
                valuesList) {
    private var _dirty = false
    /**
     * A single key object reused by every update call and repointed at the updated row, so callers
     * must not keep it across calls.
     */
    private val _cachedBoxedKey: BoxedDimensionKeys
    init{
        _cachedBoxedKey = BoxedDimensionKeys(indexMap)
    }

    override fun force(){
        if(_dirty){
            super.force()
            // The change version is bumped only after a real flush, never for a clean list.
            versionManager.updateChangeVersion()
            _dirty = false
        }
    }

    /**
     * Plain merge of an input row with no strategy and no observer.
     */
    fun addOrUpdate(row: IInputRow): Int {
        return addOrUpdate(row.keys, row.values, null, null)
    }

    /**
     * 返回负数表示添加了新行.
     * Int.MIN_VALUE代表没有添加或更新任何东西
     */
    override fun addOrUpdate(
            key: IDimensionKeys,
            value: IMeasureValues,
            strategy: IAddOrUpdateStrategy<IMeasureValues>?,
            dataObserver: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?): Int {
        // The key is verified before any lookup or count check.
        key.verify()
        // A new key is refused before it is stored, as add() does.
        if (this.count >= MAX_COUNT && indexMap.getKeyIndex(key) < 0) checkCountOnAdd()
        // The count check runs only when the list is full and the key is absent, so updates to
        // existing keys still succeed at the limit.
        val index = super.addOrUpdate(key, value, strategy, dataObserver)
        // Int.MIN_VALUE means nothing changed, and the dirty flag stays as it was.
        if(index != Int.MIN_VALUE) {
            _dirty = true
        }
        return index
    }

    private fun checkCountOnAdd(){
        if(this.count >= MAX_COUNT){
            throw Res.getRuntimeException(Res.InputRowListException_2, MAX_COUNT)
        }
    }

    /**
     * 添加到原始数据(key, value), 已经存在时抛出异常
     */
    internal fun add(keys: IDimensionKeys, values: IMeasureValues): Int {
        // Duplicate keys are rejected, and the message gives the row where the key already lives.
        if(indexMap.getKeyIndex(keys) >= 0){
            throw RuntimeException("$keys at cube line:${indexMap.getKeyIndex(keys)}")
        }
        checkCountOnAdd()
        val index = indexMap.add(keys)
        val addIndex = valueList.add(values)
        // The key map and the value list must assign the same index, or rows would no longer line
        // up.
        require(addIndex == index)
        _dirty = true
        return addIndex
    }

    internal fun update(rowIndex: Int, values: IMeasureValues): IDimensionKeys {
        valueList[rowIndex] = values
        // Updates bump the change version immediately and also mark the list dirty, so the next
        // force bumps it again.
        versionManager.updateChangeVersion()
        _dirty = true
        _cachedBoxedKey.index = rowIndex
        return _cachedBoxedKey
    }

    
    operator fun contains(keys: IDimensionKeys) = indexMap.getKeyIndex(keys) >= 0

    operator fun get(keys: IDimensionKeys): IMeasureValues? {
        val index = indexMap.getKeyIndex(keys)
        return if (index < 0) {
            null
        } else valueList[index]
    }

    /**
     * Reads one measure when the list is a MeasureValuesList, otherwise returns the whole row; a
     * missing key gives undefined rather than null, unlike get(keys).
     */
    fun get(keys: IDimensionKeys, measureValueIndex: Int): Any? {
        val index = indexMap.getKeyIndex(keys)
        val list = valueList
        return if (index < 0) {
            undefined
        } else if (list is MeasureValuesList) {
            list[index, measureValueIndex]
        }
        else {
            list[index]
        }
    }

    fun get(index: Int): Map.Entry<IDimensionKeys, IMeasureValues> {
        return AbstractMap.SimpleEntry(indexMap.getKey(index),
                valueList[index])

    }

    fun getMeasureValues(index: Int): IMeasureValues {
        return valueList[index]
    }

    private companion object {

        /**
         * 最大Input Row数量
         */
        private const val MAX_COUNT = 800000000
    }
}
