package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// Runs the server function called name with its named parameters.
class FunctionCommandInfo @JsonCreator constructor(@JsonProperty("name") val name: String,
                                                   @JsonProperty("parameters") parameters: Map<String, String>? = null) : CommandInfo() {

    val parameters: MutableMap<String, String> = HashMap(parameters ?: emptyMap())
}
