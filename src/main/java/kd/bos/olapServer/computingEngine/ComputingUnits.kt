/*
 * Defines the formula units a computing run evaluates for each target row. Expression units pair a
 * target pattern with factor patterns and map each factor name to a slot in the row's factor
 * array. The Fel and JavaScript units evaluate a parsed node or a compiled script against the
 * worker's ComputingScope. The aggregation unit needs no script: it reads each factor through
 * scope.getValue and adds them itself. The compute mode tells whether a unit reads any factor.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigDecimal
import javax.script.CompiledScript

import com.greenpineyu.fel.parser.FelNode
import kd.bos.olapServer.computingEngine.scriptBindings.ScriptBuiltin
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

/**
 * ExpressionComputingUnit reports Full for a unit with no factors and Default otherwise;
 * AggComputingUnit instead reports the mode it was built with.
 */
enum class ComputeMode {
    Default,
    Full
}

/**
 * One formula: computes the main measure of a target row from its factor values.
 */
interface IComputingUnit {
    val computeMode: ComputeMode

    fun execute(scope: IComputingScope): Any?
}

/**
 * A unit with a target pattern and factor patterns: slot i of a row's factor array holds the
 * value of factors[i], named factorNames[i] in the formula.
 */
abstract class ExpressionComputingUnit(private val target: OverrideData,
                                       val factorNames: List<String>,
                                       val factors: List<OverrideData>,
                                       private val text: String) : IComputingUnit {
    /**
     * Factor name to slot index; a name listed twice keeps the index of its last occurrence.
     */
    private val _slots = HashMap<String, Int>().apply { factorNames.forEachIndexed { i, n -> put(n, i) } }

    fun getTarget(): OverrideData = target

    /**
     * Gives -1 for an unknown name, which ComputingScope.getValue turns into an error naming the
     * text.
     */
    fun indexOfFactor(dimAndMembers: String): Int = _slots[dimAndMembers] ?: -1

    override val computeMode: ComputeMode
        get() = if (factors.isEmpty()) ComputeMode.Full else ComputeMode.Default

    override fun toString(): String = text
}

internal class FelComputingUnit(target: OverrideData, factorNames: List<String>, factors: List<OverrideData>,
                                item: LambdaExpression, private val node: FelNode) :
    ExpressionComputingUnit(target, factorNames, factors, item.expressLeft + " = " + item.expression) {
    /**
     * Fails with a cast error for any scope other than ComputingScope; the node reads factors
     * through the builtin bound in the scope's Fel context.
     */
    override fun execute(scope: IComputingScope): Any? = node.eval((scope as ComputingScope).felContext)
}

internal class JsComputingUnit(target: OverrideData, factorNames: List<String>, factors: List<OverrideData>,
                               item: LambdaExpression, private val script: CompiledScript) :
    ExpressionComputingUnit(target, factorNames, factors, item.expressLeft + " = " + item.expression) {
    // JavaScript numbers are doubles; they are turned back into decimals written as JavaScript writes
    // them (30, not 30.0). Infinity and NaN come from x / 0.
    override fun execute(scope: IComputingScope): Any? =
        when (val v = script.eval((scope as ComputingScope).jsContext)) {
            is Double, is Float -> if ((v as Number).toDouble().isFinite()) BigDecimal(v.toString().removeSuffix(".0"))
                                   else throw ArithmeticException("Division by zero")
            is String -> ScriptBuiltin.decimal(v)
            else -> v
        }
}

/**
 * A main-dimension aggregation with explicit factors: the sum of the factor members, those
 * written with a leading '-' subtracted.
 */
class AggComputingUnit(dimensions: DimensionCollection,
                       expr: AggExpression,
                       mainDim: Dimension,
                       private val mode: ComputeMode) :
    ExpressionComputingUnit(pattern(dimensions, mainDim, expr.target, expr),
                            expr.factors,
                            expr.factors.map { pattern(dimensions, mainDim, it.removePrefix("-").trim(), expr) },
                            expr.toString()) {
    // True for each factor written with a leading '-': factors ["A1", "-A2"] give [false, true].
    private val _negative = BooleanArray(expr.factors.size) { expr.factors[it].startsWith("-") }

    override val computeMode: ComputeMode
        get() = mode

    override fun execute(scope: IComputingScope): Any? {
        var result: Any? = null
        for (i in _negative.indices) {
            // The lookup uses the factor name as written, '-' included, since the slot table is
            // keyed by expr.factors while the pattern is built from the stripped name.
            val v = scope.getValue(factorNames[i])
            // A negative factor is negated before it is added, so factors A1 and -A2 yield A1 -
            // A2, summed in factor order starting from null.
            result = OperateUtils.add(result, if (_negative[i]) OperateUtils.negate(v) else v)
        }
        return result
    }

    private companion object {
        /**
         * Fixes only the main dimension to the named member and leaves every other dimension at
         * -1, so the pattern stands for every row of that member; a name that is not a
         * main-dimension member is an error naming the expression.
         */
        fun pattern(dimensions: DimensionCollection, mainDim: Dimension, name: String, expr: AggExpression): OverrideData {
            if (!mainDim.members.contains(name)) {
                throw Res.getRuntimeException(Res.AggComputingUnitException_1, name, expr)
            }
            val positions = IntArray(dimensions.count) { -1 }
            positions[mainDim.position] = mainDim.members[name].position
            return OverrideData(positions)
        }
    }
}
