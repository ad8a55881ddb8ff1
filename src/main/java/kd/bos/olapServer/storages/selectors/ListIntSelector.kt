package kd.bos.olapServer.storages.selectors

import java.io.Closeable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinSingleDimensionList
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.ByteBufferProvider

/**
 * Reads a dimension's stored keys, as member positions, from its member bitmaps. The caller
 * closes the list; with a pool in the context, closing hands the opened list back to the pool.
 */
class ListIntSelector(private val provider: ByteBufferProvider, private val context: SelectorContext) {
    fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        val pool = context.getCubeResourcePool()
        // Rows are only appended, so a pooled list of the same row count reads the same keys.
        val key = "${dimension.name}:${provider.rowCount}"
        val list = pool?.take(key) as MinSingleDimensionList?
            ?: MinSingleDimensionList(dimension, provider.rowCount, provider::openBitmap)
        context.checkRowCount(list.count, provider.path)
        return if (pool == null) list else object : IImmutableListInt by list, Closeable {
            override fun close() = pool.put(key, list)
        }
    }
}
