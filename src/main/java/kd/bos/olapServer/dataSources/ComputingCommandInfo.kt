package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Computes the main measure of every target cell in scope. mainDimName "" means no main dimension.
 * scope maps a dimension name to its members; a dimension left out takes all members.
 */
class ComputingCommandInfo @JsonCreator constructor(@JsonProperty("mainDimName") val mainDimName: String,
                                                    @JsonProperty("mainMeaName") val mainMeaName: String,
                                                    @JsonProperty("scope") scope: Map<String, List<String>>?,
                                                    @JsonProperty("expressionItems") val expressionItems: MutableList<ComputingExpression>) : CommandInfo() {

    val scope: MutableMap<String, List<String>> = LinkedHashMap(scope ?: emptyMap())

    constructor() : this("", "", null, mutableListOf())
}
