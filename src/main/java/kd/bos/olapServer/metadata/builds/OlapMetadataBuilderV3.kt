/*
 * Holds the current catalogue format, the only one that writes itself back to disk. upgrade
 * returns the same instance, so readFrom passes it through unchanged. save creates the root folder
 * when needed, then serializes this builder to index.json there, replacing any previous file.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File
import java.nio.file.Paths
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper

class OlapMetadataBuilderV3 @JsonCreator constructor(
    @JacksonInject("path")
    private val path: String
) : OlapMetadataBuilder(path) {

    @JsonProperty("cubes")
    override val cubes: MutableList<CubeEntry> = ArrayList()

    override fun upgrade():OlapMetadataBuilder{
        return this
    }

    override fun save() {
        val saveFile = File(Paths.get(this.path, "index.json").toString())
        FileTools.autoMakeDir(this.path)

        JsonHelper.mapper.writeValue(saveFile, this)
    }
}
