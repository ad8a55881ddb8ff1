package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.File

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * One data folder: the stored rows of a cube or of one of its partitions, with their lock,
 * change version and pool of read views.
 */
abstract class AbstractCubeWorkspace(val metadata: Cube, val path: String) : Closeable {
    val dataStorage = CubeDataStorage(this)
    val dataLock = CubeDataLock()
    private val versionManager = ChangeVersionManager()
    val resourcePool = CubeResourcePool(versionManager)
    private val _values = openMeasureValues()
    // The measure columns hold the row count.
    private val _keys = DimensionKeysIndexMap(metadata, MinDimensionKeysList(metadata, _values.count, dataStorage.byteBufferProvider::openBitmap))
    val inputRowList = InputRowList(_keys, _values, versionManager)

    val rowCount: Long
        get() = inputRowList.count.toLong()

    fun createSelectorContext(): SelectorContext {
        return SelectorContext(resourcePool)
    }

    fun gc() {
        resourcePool.gc()
    }

    private fun openMeasureValues(): MeasureValuesList {
        val columns = Array(metadata.measures.count) { openMeasureColumn(metadata.measures[it]) }
        // A measure added to a cube that has rows starts empty; its existing rows read null.
        val rows = columns.maxOfOrNull { it.count } ?: 0
        for (column in columns) {
            while (column.count < rows) column.add(null)
        }
        return MeasureValuesList(columns)
    }

    /**
     * <path>/measures/<measure>.values and .heap
     */
    private fun openMeasureColumn(measure: Measure): IMutableCanSetList<Any?> {
        return MeasureColumn(File(File(path, "measures"), measure.name).path)
    }

    override fun close() {
        resourcePool.close()
        _keys.close()
        _values.close()
    }
}
