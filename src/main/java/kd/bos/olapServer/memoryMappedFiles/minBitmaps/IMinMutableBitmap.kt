package kd.bos.olapServer.memoryMappedFiles.minBitmaps

/**
 * One member's rows as 64-bit words: bit n % 64 of word n / 64 is row n.
 */
interface IMinMutableBitmap {
    /**
     * The word at longIndex, 0 if it was never written.
     */
    fun get(longIndex: Int): Long

    /**
     * Overwrites the word at longIndex.
     */
    fun update(longIndex: Int, value: Long)
}
