/*
 * A named measure with its position and the data type of its values.
 */
package kd.bos.olapServer.metadata

class Measure(override val name: String, val position: Int, val dataType: OlapDataTypes) : IMetadataItem {
    override fun toString(): String = name
}
