package kd.bos.olapServer.storages

/**
 * A global row index packs the partition position in the high 32 bits and the row in the low 32.
 */
object RowIndexUtil {
    fun getRowIndex(partitionPosition: Int, rowIndex: Int): Long {
        return (partitionPosition.toLong() shl 32) or (rowIndex.toLong() and 0xFFFFFFFFL)
    }

    fun getPartitionPosition(rowIndex: Long): Int {
        return (rowIndex ushr 32).toInt()
    }

    fun getPartitionRowIndex(rowIndex: Long): Int {
        return rowIndex.toInt()
    }
}
