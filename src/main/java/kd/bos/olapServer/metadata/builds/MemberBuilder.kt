/*
 * Wraps one member's XObject: its name, storage type and an optional JSON factor list. A Member is
 * built first. buildFactors attaches its factors later, once every member of the dimension exists,
 * so factors may name members built after this one.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper

/**
 * One editable member: name and storage type.
 */
class MemberBuilder internal constructor(x: XObject) : MetadataItemBuilder(x) {
    constructor(name: String) : this(XObject()) {
        this.name = name
    }

    /**
     * An unset field reads as Stored; the setter stores the enum name, which is what parse
     * receives back.
     */
    var storageType: MemberStorageTypes
        get() = (x.getValue(STORAGE_TYPE_FIELD) as String?)?.let { MemberStorageTypes.parse(it) } ?: MemberStorageTypes.Stored
        set(value) {
            x.setValue(STORAGE_TYPE_FIELD, value.name)
        }

    /** A dynamic-calc member's children: JSON [{"member":"A1","operator":"+"}]. */
    var factors: String?
        get() = x.getValue(FACTORS_FIELD) as String?
        set(value) {
            x.setValue(FACTORS_FIELD, value)
        }

    fun build(position: Int): Member = Member(name, position, storageType)

    /** Gives member its factors, resolved in members. */
    internal fun buildFactors(member: Member, members: MemberCollection) {
        val text = factors
        // Only dynamic-calc members get factors; null or empty text leaves member.factors
        // unchanged.
        if (text.isNullOrEmpty() || !member.storageType.isDynamicCalc) return
        // Each array element becomes an AggFactor whose member name is resolved in members. A
        // missing operator defaults to "+", so {"member":"A1"} adds A1.
        member.factors = JsonHelper.mapper.readTree(text).map {
            AggFactor(members[it.path("member").asText()], AggOperators.parse(it.path("operator").asText("+")))
        }
    }

    companion object {
        internal val STORAGE_TYPE_FIELD: XField = XSystemFieldContainer.registerStringField("storageType", 401)
        internal val FACTORS_FIELD: XField = XSystemFieldContainer.registerStringField("factors", 402)
    }
}
