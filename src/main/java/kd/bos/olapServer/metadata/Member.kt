package kd.bos.olapServer.metadata

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor

/**
 * One member. position is its ordinal, the key value stored in rows. original is the base of a
 * shared member (itself otherwise); factors are a dynamic-calc member's children.
 */
class Member(override val name: String, val position: Int, val storageType: MemberStorageTypes,
             original: Member? = null) : IMetadataItem {
    val original: Member = original ?: this

    /** Set once when the dimension is built (factors may name members after this one). */
    var factors: List<AggFactor>? = null
        internal set

    override fun toString(): String = name

    companion object {
        /** Name of the default member of a dimension that allows null. */
        const val Null: String = "#Null"
    }
}
