/*
 * Reads the layout whose cubes field already holds full entries; this builder only exists to be
 * upgraded to V3, since save throws.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.common.NotSupportedException

open class OlapMetadataBuilderV2 @JsonCreator constructor(
    @JacksonInject("path")
    private val path: String
) : OlapMetadataBuilder(path) {
    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = ArrayList()

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderV2 not support save method.")
    }
}
