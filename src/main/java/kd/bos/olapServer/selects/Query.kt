package kd.bos.olapServer.selects

import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure

/**
 * Rows matching the filter, read as the selected dimensions then the selected measures. Built by
 * QueryBuilder; the caller fills the two lists.
 */
class Query(private val filter: DimensionFilterCollection) {
    private val dimensions = ArrayList<Dimension>()
    private val measures = ArrayList<Measure>()

    fun getFilter(): DimensionFilterCollection = filter

    fun getDimensions(): MutableList<Dimension> = dimensions

    fun getMeasures(): MutableList<Measure> = measures
}
