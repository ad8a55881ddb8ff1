/*
 * Describes a select query read from JSON: the dimensions and measures to return and per-dimension
 * member filters. filters can be null when the JSON gives null, while the no-argument constructor
 * starts with three empty lists.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Selects dimensions and measures. A dimension without a filter takes all its members.
 * {"type":"select","dimensions":["Entity"],"measures":["Amount"],"filters":[{"dimension":"Account","members":["A1001"]}]}
 */
class SelectCommandInfo @JsonCreator constructor(@JsonProperty("dimensions") val dimensions: MutableList<String>,
                                                 @JsonProperty("measures") val measures: MutableList<String>,
                                                 @JsonProperty("filters") val filters: MutableList<SelectFilter>?) : CommandInfo() {

    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    /**
     * Restricts one dimension, by name, to the listed member names.
     */
    class SelectFilter @JsonCreator constructor(@JsonProperty("dimension") val dimension: String,
                                                @JsonProperty("members") val members: List<String>)
}
