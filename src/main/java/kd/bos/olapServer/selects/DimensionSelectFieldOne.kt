package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

// A dimension with one output member: every row the query reads has it.
class DimensionSelectFieldOne(override val dimension: Dimension, private val member: Member) : IDimensionSelectFieldV1 {
    override val name: String
        get() = dimension.name

    override val current: Int
        get() = member.position

    override val outMembers: Array<Member>
        get() = arrayOf(member)
}
