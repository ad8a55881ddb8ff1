package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinSingleDimensionList
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.ByteBufferProvider

/**
 * Reads a dimension's stored keys, as member positions, from its member bitmaps. The caller
 * closes the list.
 */
class ListIntSelector(private val provider: ByteBufferProvider, private val context: SelectorContext) {
    fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        val list = MinSingleDimensionList(dimension, provider.rowCount, provider::openBitmap)
        context.checkRowCount(list.count, provider.path)
        return list
    }
}
