package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// Body format V2: the V3 stream of arrays, with plain member names.
class SaveCommandInfoV2 @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>,
                                                @JsonProperty("measures") measures: MutableList<String>,
                                                @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>)
    : SaveCommandInfo(dimensions, measures, fixedDimensions) {

    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())
}
