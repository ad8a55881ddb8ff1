package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.selects.IMeasureSelectField

/**
 * Fills a buffer entry from the reader's current row: key from the dimensions, value from the
 * measure.
 */
class CreateSourceFunction(private val reader: RowKeyReader, private val measureField: IMeasureSelectField) :
    (KeyValueEntry<SimpleRowKey, Any?>) -> Unit {
    override fun invoke(entry: KeyValueEntry<SimpleRowKey, Any?>) {
        reader.read(entry.getKey())
        entry.setValue(measureField.current)
    }
}
