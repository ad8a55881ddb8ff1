/*
 * Singleton partition item that stands for no partition: reading position or key, or asking for a
 * fixed member, throws NotSupportedException.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.NotSupportedException

object EmptyPartitionItem : IPartitionItem {
    override val position: Int
        get() = throw NotSupportedException()
    override val key: String
        get() = throw NotSupportedException()

    override fun getFixedMember(dimension: Dimension): Member {
        throw NotSupportedException()
    }

}
