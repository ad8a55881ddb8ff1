/*
 * A read-only int list view whose underlying list stores fixed numbers; each read translates the
 * fixed number to a position through the map. Count and toString come straight from the underlying
 * list. Closing and cloning are passed on to both the list and the map.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.NotSupportedException

/**
 * 读取时将底层列表中保存的 fixed number 转换为对应的 position.
 */
open class ImmutablePosition2NumberList(private val realList: IImmutableListInt, private val map: IImmutableFixedNumberMap) : IImmutableListInt, Closeable, ICloneable<ImmutablePosition2NumberList> {
    final override fun get(index: Int): Int {
        return map.getPositionByFixedNumber(realList[index])
    }

    /**
     * Fills result with the raw fixed numbers first, then translates them in place; result[0]
     * corresponds to element start.
     */
    override fun batchGet(start: Int, end: Int, result: IntArray) {
        realList.batchGet(start, end, result)
        for(i in 0..end-start){
            result[i] = map.getPositionByFixedNumber(result[i])
        }
    }

    override val count: Int
        get() = realList.count

    override fun toString(): String {
        return realList.toString()
    }

    /**
     * Each part is closed only if it implements Closeable; other parts are left alone.
     */
    override fun close() {
        (realList as? Closeable)?.close()
        (map as? Closeable)?.close()
    }

    /**
     * The clone is built from clones of both parts. NotSupportedException is thrown if either part
     * is not ICloneable or its clone is not of the expected type.
     */
    override fun clone(): ImmutablePosition2NumberList {
        val listCloneable = this.realList as? ICloneable<*> ?: throw NotSupportedException("$realList not support ICloneable.")
        val fixNumberList = listCloneable.clone() as? IImmutableListInt ?: throw NotSupportedException("$realList clone() not override.")
        val mapCloneable = this.map as? ICloneable<*> ?: throw NotSupportedException("$map not support ICloneable.")
        val fixNumberMap = mapCloneable.clone() as? IImmutableFixedNumberMap ?: throw NotSupportedException("$map clone() not override.")
        return ImmutablePosition2NumberList(fixNumberList, fixNumberMap)
    }
}
