package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.JsonHelper

/**
 * Immutable model of one cube, built from its metadata database. Partition dimensions come last.
 */
class Cube(override val name: String, val properties: Map<String, String>, val dimensions: DimensionCollection,
           val measures: MeasureCollection, val partition: CubePartition, val aggShieldRules: List<AggShieldRule>) : IMetadataItem {

    /** The one hash of a key row that every IDimensionKeys uses. */
    fun getKeyHashcode(keys: IntArray): Int = keys.contentHashCode()

    fun toJsonV1(): String {
        val map = LinkedHashMap<String, Any>()
        map["name"] = name
        map["properties"] = properties
        map["dimensions"] = dimensions.map { d ->
            mapOf("name" to d.name, "members" to d.members.map { mapOf("name" to it.name, "storageType" to it.storageType.name) })
        }
        map["measures"] = measures.map { mapOf("name" to it.name, "dataType" to it.dataType.name) }
        return JsonHelper.mapper.writeValueAsString(map)
    }

    override fun toString(): String = name
}
