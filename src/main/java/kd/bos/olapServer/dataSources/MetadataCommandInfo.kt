/*
 * Carries a metadata command read from JSON: the kind of object, its name, the action and
 * free-form string properties. The properties map is copied into a PropertyBag, a missing map
 * gives an empty bag, and preventDropCubeWhenRowExists is false when absent.
 */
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
class MetadataCommandInfo @JsonCreator constructor(@JsonProperty("metadataType") val metadataType: MetadataTypes,
                                                   @JsonProperty("name") val name: String,
                                                   @JsonProperty("action") val action: CommandTypes,
                                                   @JsonProperty("properties") properties: Map<String, String>? = null,
                                                   @JsonProperty("preventDropCubeWhenRowExists") val preventDropCubeWhenRowExists: Boolean = false) : CommandInfo() {

    /**
     * Copied entry by entry into the bag; the map passed to the constructor is not kept.
     */
    val properties = PropertyBag().also { bag -> properties?.forEach { bag[it.key] = it.value } }
}
