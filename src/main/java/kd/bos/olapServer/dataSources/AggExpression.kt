package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Sums factor members of the main dimension into the target member. A factor name starting with
 * '-' is subtracted. Without factors the target's own factors (metadata) are used.
 */
class AggExpression @JsonCreator constructor(@JsonProperty("target") val target: String,
                                             @JsonProperty("factors") val factors: List<String>) : ComputingExpression() {

    fun canChangeToMultiAgg(): Boolean = factors.isEmpty()
}
