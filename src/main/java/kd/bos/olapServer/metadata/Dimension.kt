package kd.bos.olapServer.metadata

/**
 * One dimension; position is its index in Cube.dimensions.
 */
class Dimension(override val name: String, val position: Int, val members: MemberCollection) : IMetadataItem {
    override fun toString(): String = name
}
