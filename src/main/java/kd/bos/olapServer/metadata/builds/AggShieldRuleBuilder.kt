/*
 * Keeps an agg-shield rule definition in an XObject and maps each concrete builder subclass to a
 * kind string in the shared kind field. select writes that string and create reads it back to pick
 * the subclass. Only the data-partition kind is recognized; any other builder or stored kind
 * throws a runtime error.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.tools.Res

/**
 * XObject-backed rule definition. select() records the rule kind, so the store can re-create
 * the right subclass.
 */
abstract class AggShieldRuleBuilder(x: XObject) : MetadataItemBuilder(x) {
    /**
     * Writes the kind of the builder passed in, not of this one, into this object's kind field.
     */
    fun select(builder: AggShieldRuleBuilder) {
        x.setValue(KIND_FIELD, kindOf(builder))
    }

    abstract fun build(dimensions: DimensionCollection): AggShieldRule

    internal companion object {
        private const val DATA_PARTITION = "DataPartition"

        private fun kindOf(builder: AggShieldRuleBuilder): String = when (builder) {
            is AggShieldRuleDataPartitionBuilder -> DATA_PARTITION
            else -> throw Res.getRuntimeException(Res.AggShieldRuleException_1, builder.javaClass.name)
        }

        fun create(x: XObject): AggShieldRuleBuilder = when (val kind = x.getValue(KIND_FIELD)) {
            DATA_PARTITION -> AggShieldRuleDataPartitionBuilder(x)
            else -> throw Res.getRuntimeException(Res.AggShieldRuleException_1, kind)
        }
    }
}
