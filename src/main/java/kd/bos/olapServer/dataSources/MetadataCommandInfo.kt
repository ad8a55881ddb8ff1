package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.metadata.MetadataTypes

/**
 * A DDL command: {"type":"metadata","metadataType":"Cube","name":"Sales","action":"create","properties":{},
 * "preventDropCubeWhenRowExists":false}
 */
class MetadataCommandInfo @JsonCreator constructor(@JsonProperty("metadataType") var metadataType: MetadataTypes,
                                                   @JsonProperty("name") var name: String,
                                                   @JsonProperty("action") var action: CommandTypes,
                                                   @JsonProperty("properties") properties: Map<String, String>? = null,
                                                   @JsonProperty("preventDropCubeWhenRowExists") var preventDropCubeWhenRowExists: Boolean = false) : CommandInfo() {

    val properties = PropertyBag().also { bag -> properties?.forEach { bag[it.key] = it.value } }
}
