/*
 * Holds the target side and formula of a lambda expression; the FEL and JS subclasses add no
 * members, and only their class differs, chosen by the "fel" or "js" type tag when read from JSON.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// expressLeft = expression: expressLeft names the target cells, expression is the formula.
abstract class LambdaExpression(val expressLeft: String, val expression: String) : ComputingExpression()

class FelLambdaExpression @JsonCreator constructor(@JsonProperty("expressLeft") expressLeft: String,
                                                   @JsonProperty("expression") expression: String) : LambdaExpression(expressLeft, expression)

/**
 * Same fields as FelLambdaExpression; the class alone marks the formula as JavaScript.
 */
class JsLambdaExpression @JsonCreator constructor(@JsonProperty("expressLeft") expressLeft: String,
                                                  @JsonProperty("expression") expression: String) : LambdaExpression(expressLeft, expression)
