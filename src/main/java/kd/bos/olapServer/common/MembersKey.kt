/*
 * Wraps an ordered array of strings as a value key: getKey does a bounds-checked lookup, and
 * equals and hashCode compare element by element, so keys built from equal arrays match in
 * hash-based collections.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

class MembersKey(private val keys: Array<String>) {
    fun getKey(index: Int): String {
        when {
            index < 0 -> {
                throw Res.getRuntimeException(Res.MembersKeyException_1, index)
            }
            index >= keys.size -> {
                throw Res.getIndexOutOfBoundsException(Res.MembersKeyException_2, keys.size, index)
            }
            else -> return keys[index]
        }
    }

    val count get() = keys.size
    override fun hashCode(): Int {
        var hash = 1
        if (keys.isEmpty()) return 0
        // Each step works out hash*32 + element hash; for one key whose hash is 97, that is 1 + 31
        // + 97 = 129.
        keys.forEach { hash += hash * 31 + it.hashCode() }
        return hash
    }

    override fun equals(other: Any?): Boolean {
        other as? MembersKey ?: return false
        val oKeys = other.keys
        if (oKeys.size != keys.size) return false
        return (0 until keys.size).none { keys[it] != oKeys[it] }
    }

}
