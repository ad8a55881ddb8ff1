/*
 * Holds a cube's id, name and string properties, built by Jackson from JSON, and exposes the
 * properties through an ImmutablePropertyBag.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.metadata.IMetadataItem

class CubeEntry @JsonCreator constructor(
    @param:JsonProperty("id") val id: Int,
    @param:JsonProperty("name") private val _name: String,
    @param:JsonSetter("properties") @field:JsonProperty("properties") private var _properties: HashMap<String, String>? = null
) : IMetadataItem {

    @get:JsonIgnore
    val properties: ImmutablePropertyBag

    /**
     * A null or empty map is replaced by a new empty HashMap. This means properties always wraps a
     * non-null map, and the serialized properties field holds a map rather than null.
     */
    init {
        if (_properties == null || _properties!!.size == 0) {
            _properties = null
        }

        if (_properties != null) {
            properties = ImmutablePropertyBag(_properties as MutableMap<String, String>)
        } else {
            _properties = HashMap()
            properties = ImmutablePropertyBag(_properties as MutableMap<String, String>)
        }
    }

    override val name: String
        get() = _name
}
