/*
 * Describes a save command as three JSON-bound lists (dimensions, measures and fixed
 * dimension/member pairs) plus three optional boolean flags. Jackson fills the lists through the
 * annotated constructor, and the no-argument constructor starts them empty. The add methods append
 * to those lists and return the same instance, so calls can be chained.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.tools.Res

open class SaveCommandInfo @JsonCreator constructor (@JsonProperty("dimensions") var dimensions: MutableList<String>,
                                                      @JsonProperty("measures") var measures: MutableList<String>,
                                                      @JsonProperty("fixedDimensions") var fixedDimensions: MutableList<FixedDimension>) : CommandInfo() {

    constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

    fun addDimensions(vararg dimensions: String) : SaveCommandInfo {
        this.dimensions.addAll(dimensions)
        return this
    }

    fun addMeasures(vararg measures: String) : SaveCommandInfo {
        this.measures.addAll(measures)
        return this
    }

    // Arguments are dimension/member pairs.
    fun addFixedDimension(vararg fixedDim: String) : SaveCommandInfo {

        // An odd count would leave a dimension without a member, so it throws. Zero arguments pass
        // both checks and return the instance unchanged.
        if (fixedDim.size == 1 || (fixedDim.size % 2) == 1)
        {
            throw Res.getRuntimeException(Res.SaveCommandInfoException_1)
        }

        if (fixedDim.isEmpty())
        {
            return this
        }

        // Arguments are read two at a time, so ("Org", "A", "Ver", "B") adds FixedDimension("Org",
        // "A") and then FixedDimension("Ver", "B"), in argument order.
        for(i in fixedDim.indices step 2) {
            fixedDimensions.add(FixedDimension(fixedDim[i], fixedDim[i + 1]))
        }

        return this
    }

    // The flags are serialized only when set; false is stored as null.
    @JsonProperty("isIncrement")
    private var _isIncrement : Boolean? = null

    var isIncrement : Boolean
        /**
         * A missing or null field reads as false, so a payload without the flag behaves the same
         * as one with the flag unset.
         */
        @JsonIgnore get() = _isIncrement ?: false
        @JsonIgnore set(value) {
            _isIncrement = if (value) value else null
        }

    @JsonProperty("disallowDynamicData")
    private var _disallowDynamicData : Boolean? = null

    var disallowDynamicData : Boolean
        @JsonIgnore get() = _disallowDynamicData ?: false
        @JsonIgnore set(value) {
            _disallowDynamicData = if (value) value else null
        }

    @JsonProperty("disallowInvalidData")
    private var _disallowInvalidData : Boolean? = null

    var disallowInvalidData : Boolean
        @JsonIgnore get() = _disallowInvalidData ?: false
        @JsonIgnore set(value) {
            _disallowInvalidData = if (value) value else null
        }
}
