package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// A dimension written with one member for every record of a save command.
class FixedDimension @JsonCreator constructor(@JsonProperty("name") val name: String,
                                              @JsonProperty("value") val value: String)
