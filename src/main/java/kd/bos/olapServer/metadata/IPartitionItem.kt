package kd.bos.olapServer.metadata

/**
 * One partition: its index, its key (the sub-folder name) and the member it fixes on each
 * partition dimension.
 */
interface IPartitionItem {
    val position: Int
    val key: String
    fun getFixedMember(dimension: Dimension): Member
}
