package kd.bos.olapServer.memoryMappedFiles.dynamicData

/**
 * Scratch space for Encoding: the byte form of the last value is current[0, len).
 */
class EncodeContext {
    var current: ByteArray = ByteArray(64)
        private set
    var len: Int = 0
        internal set

    internal fun ensure(size: Int): ByteArray {
        if (current.size < size) current = ByteArray(maxOf(size, current.size * 2))
        return current
    }
}
