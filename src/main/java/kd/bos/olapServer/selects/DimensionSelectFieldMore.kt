/*
 * Resolves a dimension's member for the iterator's current row by testing per-member bitmaps in
 * order and returning the first match's member position.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.tools.Res

class DimensionSelectFieldMore(
        override val dimension: Dimension,
        private val bitmaps: Array<IImmutableListBoolean>,
        private val members: Array<Member>,
        private val rowIndexItr: IRowIndexIterator
) : IDimensionSelectFieldV1 {
    init {
        require(bitmaps.size > 1)
        // Bitmaps and members are parallel: bitmaps[i] marks the rows belonging to members[i].
        require(bitmaps.size == members.size)
    }

    override val name: String
        get() = dimension.name

    override val current: Int
        get() {
            val rowIndex = rowIndexItr.current
            // The first bitmap set wins: if row 5 is set in bitmaps[1] and bitmaps[2],
            // members[1].position is returned.
            for (i in bitmaps.indices) if (bitmaps[i][rowIndex]) return members[i].position
            // A row set in no bitmap raises a runtime exception.
            throw Res.getRuntimeException(Res.CommonException_6, rowIndex)
        }

    override val outMembers: Array<Member>
        get() = members
}
