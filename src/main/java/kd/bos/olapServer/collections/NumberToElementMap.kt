/*
 * Memoizes the conversion of a numbered string into an element through mapFunc, keyed by the
 * number rather than the string. Numbers below 256 are cached in a fixed array and larger ones in
 * a HashMap. The two-argument map fills the cache, the number-only map reads it back and throws if
 * nothing was stored, and the string-only map always calls mapFunc.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.tools.Res

class NumberToElementMap<E>(private val mapFunc: (valueStr: String) -> E) {
    //小于switchSize的编号缓存在数组中，其余缓存在map中
    private val switchSize = 256
    private val arrayCache = arrayOfNulls<Any>(switchSize)
    private val mapCache = HashMap<Int, E>()
    fun map(number: Int, str: String): E {
        // A negative number takes this branch and indexes the array out of range. A null result
        // from mapFunc is stored but counts as a miss, so mapFunc runs again on the next call.
        if (number < switchSize) {
            val value = arrayCache[number]
            if (value != null) {
                return value as E
            }
            val result = mapFunc(str)
            arrayCache[number] = result
            return result
        } else {
            val value = mapCache[number]
            if (value != null) {
                return value
            }
            val result = mapFunc(str)
            mapCache[number] = result
            return result
        }
    }

    fun map(number: Int): E {
        val value: Any? = if (number < switchSize) {
            arrayCache[number]
        } else {
            mapCache[number]
        }

        if (value == null)
            throw Res.getRuntimeException(Res.NumberToElementMapException_1, number)
        else
            return value as E
    }

    fun map(str: String): E {
        return mapFunc(str)
    }
}
