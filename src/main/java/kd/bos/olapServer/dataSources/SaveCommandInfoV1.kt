package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// Body format V1: one record per line, {"dataValues":[...]} or [...].
class SaveCommandInfoV1 @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>,
                                                @JsonProperty("measures") measures: MutableList<String>,
                                                @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>)
    : SaveCommandInfo(dimensions, measures, fixedDimensions) {

    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())
}
