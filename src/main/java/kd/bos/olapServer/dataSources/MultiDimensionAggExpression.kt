package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// Aggregates the dynamic-calc members of each named dimension from their factors.
class MultiDimensionAggExpression @JsonCreator constructor(@JsonProperty("dimensions") val dimensions: List<String>) : ComputingExpression()
