/*
 * Wraps the root XObject of a cube's metadata and turns it into an immutable Cube. Property,
 * dimension, measure and rule lists are list fields, each wrapped lazily in a builder collection.
 * The partition dimension names are stored together as one JSON array string. build reorders
 * dimensions so partition ones come last, numbers dimensions and measures by position, and builds
 * rules against the finished dimension collection.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.CubePartition
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.MeasureCollection
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper

/**
 * Root object of a cube's metadata database: name, properties, dimensions, measures, agg-shield
 * rules and the names of the partition dimensions.
 */
class CubeBuilder internal constructor(x: XObject) : MetadataItemBuilder(x) {
    /**
     * Lazy, so the list field is read, and the object loaded from its store, only on first use;
     * later calls reuse the same collection.
     */
    val properties: PropertyBuilderCollection by lazy { PropertyBuilderCollection(x.getValue(PROPERTIES_FIELD) as XObjectList) }

    val dimensions: MetadataBuilderCollection<DimensionBuilder> by lazy {
        MetadataBuilderCollection(x.getValue(DIMENSIONS_FIELD) as XObjectList, ::DimensionBuilder)
    }

    val measures: MetadataBuilderCollection<MeasureBuilder> by lazy {
        MetadataBuilderCollection(x.getValue(MEASURES_FIELD) as XObjectList, ::MeasureBuilder)
    }

    val aggShieldRules: MetadataBuilderCollection<AggShieldRuleBuilder> by lazy {
        MetadataBuilderCollection(x.getValue(RULES_FIELD) as XObjectList, AggShieldRuleBuilder::create)
    }

    /**
     * Stored as JSON text such as ["Year","Entity"]; an unset field reads as an empty array.
     */
    var partitionDimensions: Array<String>
        get() = (x.getValue(PARTITION_FIELD) as String?)?.let { JsonHelper.mapper.readValue(it, Array<String>::class.java) } ?: arrayOf()
        set(value) {
            x.setValue(PARTITION_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    /** The cube model; partition dimensions are placed last, in the order listed. */
    fun build(): Cube {
        val partNames = partitionDimensions
        // Non-partition dimensions keep their stored order, and partition names are then looked up
        // ignoring case and appended. For example, stored A, P, B with partitions [P] gives A, B,
        // P at positions 0, 1 and 2. A partition name with no matching dimension throws from the
        // collection's name lookup.
        val ordered = dimensions.filter { d -> partNames.none { it.equals(d.name, true) } } +
                partNames.map { dimensions[it] }
        val dims = DimensionCollection(ordered.mapIndexed { i, d -> d.build(i) })
        val meas = MeasureCollection(measures.mapIndexed { i, m -> m.build(i) })
        val props = LinkedHashMap<String, String>()
        for (p in properties) props[p.name] = p.value
        // Partition dimensions are taken from the built collection, so they are the objects
        // carrying their final positions.
        val partition = CubePartition(partNames.map { dims[it] })
        // Rules are built last because they resolve against the finished dimension collection.
        return Cube(name, props, dims, meas, partition, aggShieldRules.map { it.build(dims) })
    }

    companion object {
        internal val PROPERTIES_FIELD: XField = XSystemFieldContainer.registerListField("properties", 101)
        internal val DIMENSIONS_FIELD: XField = XSystemFieldContainer.registerListField("dimensions", 102)
        internal val MEASURES_FIELD: XField = XSystemFieldContainer.registerListField("measures", 103)
        internal val RULES_FIELD: XField = XSystemFieldContainer.registerListField("aggShieldRules", 104)
        internal val PARTITION_FIELD: XField = XSystemFieldContainer.registerStringField("partitionDimensions", 105)
    }
}
