/*
 * Rebuilds a cube while dropping the records chosen by the repair properties, where each key set
 * to "true" names a DataTypes value to drop. ignoreValue classifies a cell value and drops it when
 * its type is flagged. ignoreKey drops keys that the aggregation shield filter does not match, but
 * only when DynamicValue is flagged.
 */
package kd.bos.olapServer.metadata

import java.math.BigDecimal

import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

import org.decimal4j.immutable.Decimal6f

class DeleteDynamicDataCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace,
                                              private val propertyBag: PropertyBag) : CubeWorkspaceRebuilder(olapWorkspace, source) {
    enum class DataTypes {
        Normal,
        EmptyValue,
        NullValue,
        ZeroValue,
        DynamicValue
    }

    /**
     * Indexed by DataTypes ordinal; an entry is true when that kind of record is to be dropped.
     */
    private val ignoreArray: BooleanArray = BooleanArray(DataTypes.values().size)
    /**
     * Built on first need, which happens only when DynamicValue is flagged, because ignoreKey
     * checks that flag first.
     */
    private val storedFilter: StoredFilter by lazy {
        AggShieldRuleFilterBuilder(getNewMetadata()).storedFilter
    }

    init {
        // Every key whose value is "true" must be a DataTypes name, since valueOf throws
        // otherwise. Normal may not be flagged, or every ordinary value would be dropped.
        require(propertyBag.size > 0) { "repair rebuild error,please at least set one delete property." }
        for (k in propertyBag.keys) {
            if (propertyBag[k] == "true") {
                val dataType = DataTypes.valueOf(k)
                ignoreArray[dataType.ordinal] = true
            }
        }
        require(!ignoreArray[DataTypes.Normal.ordinal])
    }

    override fun ignoreKey(key: IDimensionKeys): Boolean {
        return ignoreArray[DataTypes.DynamicValue.ordinal] && !storedFilter.match(key)
    }

    override fun ignoreValue(value: Any?): Boolean {
        if (propertyBag.keys.isEmpty()) return false

        // For example, a Long 0 maps to ZeroValue and is dropped only if ZeroValue is "true"; a
        // non-empty String, or any unlisted type, is Normal and kept.
        val dataType = when (value) {
            null -> DataTypes.NullValue
            is Int -> if (value == 0) DataTypes.ZeroValue else DataTypes.Normal
            is Long -> if (value == 0L) DataTypes.ZeroValue else DataTypes.Normal
            is Decimal6f -> if (value == Decimal6f.ZERO) DataTypes.ZeroValue else DataTypes.Normal
            is BigDecimal -> if (value.signum() == 0) DataTypes.ZeroValue else DataTypes.Normal
            is String -> if (value == "") DataTypes.EmptyValue else DataTypes.Normal
            else -> DataTypes.Normal
        }
        return ignoreArray[dataType.ordinal]
    }
}
