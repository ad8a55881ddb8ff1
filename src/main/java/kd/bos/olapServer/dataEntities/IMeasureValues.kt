/*
 * Gives index-based read access to one row's measure values, with a check that all values are
 * undefined.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.common.undefined

/**
 * 事实表控制器.具体某行下面的事实数据
 */
interface IMeasureValues {

    val count : Int

    /**
     * measure index
     */
    operator fun get(measureIndex : Int) : Any?
}
fun IMeasureValues.allValuesIsUndefined() : Boolean {
        // A shortcut for a single measure that gives the same answer as the loop.
        if (count == 1) return get(0) === undefined
        for (i in 0 until count)
            if (get(i) !== undefined) return false
        return true
    }
