/*
 * Base of the expressions in a computing command; Jackson picks the subclass from the "type"
 * property ("fel", "js", "agg" or "multiAgg"), and toString writes the expression back as JSON
 * through the shared mapper, type tag included.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer.tools.JsonHelper

// An item of ComputingCommandInfo.expressionItems; "type" names the subclass.
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = FelLambdaExpression::class, name = "fel"),
        JsonSubTypes.Type(value = JsLambdaExpression::class, name = "js"),
        JsonSubTypes.Type(value = AggExpression::class, name = "agg"),
        JsonSubTypes.Type(value = MultiDimensionAggExpression::class, name = "multiAgg"))
abstract class ComputingExpression {
    override fun toString(): String = JsonHelper.mapper.writeValueAsString(this)
}
