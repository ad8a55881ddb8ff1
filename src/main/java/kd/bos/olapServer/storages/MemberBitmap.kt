/*
 * Backs a mutable bitmap with a file-backed list of Long words, read and written by word index.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap

/**
 * One member's row bitmap in its own file; words past the end read as 0.
 */
internal class MemberBitmap(fileName: String) : IMinMutableBitmap, IDataContainer {
    private val _words = MutableCanSetListLong(ListMetadata(fileName, "olap.bitmap"))

    override fun get(longIndex: Int): Long {
        return if (longIndex < _words.count) _words[longIndex.toLong()] else 0L
    }

    override fun update(longIndex: Int, value: Long) {
        // Pads with zero words up to longIndex, so a write past the end leaves the skipped words
        // reading as 0, the same value get returns past the end.
        while (_words.count <= longIndex) _words.add(0L)
        _words[longIndex.toLong()] = value
    }

    override fun force() {
        _words.force()
    }

    override fun close() {
        _words.close()
    }
}
