/*
 * Wraps one dimension's XObject: a lazily wrapped member list plus default-member and allow-null
 * fields. It turns that data into a Dimension at a given position. Building runs in two passes, so
 * a dynamic-calc member's factors can name any member of the same dimension, including ones listed
 * after it.
 */
package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

/**
 * One editable dimension: its members, its default member ("" = none) and whether it allows null.
 */
class DimensionBuilder internal constructor(x: XObject) : MetadataItemBuilder(x) {
    constructor(name: String) : this(XObject()) {
        this.name = name
    }

    val members: MetadataBuilderCollection<MemberBuilder> by lazy {
        MetadataBuilderCollection(x.getValue(MEMBERS_FIELD) as XObjectList, ::MemberBuilder)
    }

    /**
     * An unset field reads as the empty string.
     */
    var defaultMemberName: String
        get() = x.getValue(DEFAULT_MEMBER_FIELD) as String? ?: ""
        set(value) {
            x.setValue(DEFAULT_MEMBER_FIELD, value)
        }

    /**
     * An unset field returns the registered Boolean default, false.
     */
    var allowNull: Boolean
        get() = x.getValue(ALLOW_NULL_FIELD) as Boolean
        set(value) {
            x.setValue(ALLOW_NULL_FIELD, value)
        }

    fun build(position: Int): Dimension {
        // First pass: every member is built with its list index as its position, so the collection
        // is complete before any factor looks up a member by name.
        val built = MemberCollection(members.mapIndexed { i, m -> m.build(i) })
        // Second pass: index i pairs each builder with the member it built, since both lists share
        // the same order.
        members.forEachIndexed { i, m -> m.buildFactors(built[i], built) }
        return Dimension(name, position, built)
    }

    companion object {
        internal val MEMBERS_FIELD: XField = XSystemFieldContainer.registerListField("members", 301)
        internal val DEFAULT_MEMBER_FIELD: XField = XSystemFieldContainer.registerStringField("defaultMemberName", 302)
        internal val ALLOW_NULL_FIELD: XField = XSystemFieldContainer.registerBooleanField("allowNull", 303)
    }
}
