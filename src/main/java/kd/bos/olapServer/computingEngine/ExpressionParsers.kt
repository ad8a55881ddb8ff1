/*
 * Turns Fel and JavaScript lambda expressions into computing units. Both parsers first read the
 * target from the left side and the factors from each value('...') or v('...') call on the right.
 * They then compile the right side with one engine per process: a Fel engine with the builtins and
 * the decimal operators registered, or a Nashorn engine. Parse and compile failures become runtime
 * errors carrying the expression text.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigDecimal
import javax.script.Compilable
import javax.script.ScriptEngine
import javax.script.ScriptEngineManager

import com.greenpineyu.fel.FelEngineImpl
import kd.bos.olapServer.computingEngine.scriptBindings.FelScriptBuiltin
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer.computingEngine.scriptBindings.ScriptBuiltin
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.tools.Res
import kd.olap.fel.FelEngine
import kd.olap.fel.common.OperateUtils
import kd.olap.fel.context.FelContext
import kd.olap.fel.function.CommonFunction

/**
 * Matches value or v with either quote kind; \1 makes the closing quote equal the opening one, and
 * group 2 lazily takes the name, so v('Period.M01,Account.A001') yields Period.M01,Account.A001.
 */
private val factorPattern = Regex("""\b(?:value|v)\s*\(\s*(['"])(.*?)\1\s*\)""")

/** Target and factors of a lambda expression; the factors are the value/v arguments. */
private class ParsedLambda(cube: Cube, mainDim: Dimension?, item: LambdaExpression) {
    val target = OverrideData.parse(cube, mainDim, item.expressLeft)
    // distinct keeps first-occurrence order, so a factor used twice in the formula gets a single
    // slot.
    val factorNames = factorPattern.findAll(item.expression).map { it.groupValues[2] }.distinct().toList()
    // Parsed with the same main dimension as the target, so a bare member name here also means a
    // main-dimension member.
    val factors = factorNames.map { OverrideData.parse(cube, mainDim, it) }
}

/** Decimal forms of the Fel operators (served Fel computes them in double). */
private class DecimalOperator(private val op: String) : CommonFunction() {
    override fun getName(): String = op

    /**
     * With one argument, '-' negates and other operators return the value unchanged. With two, '+'
     * concatenates when either side is a String ("a" + 1 gives "a1"), '*' multiplies both sides
     * after ScriptBuiltin.decimal, and any operator name not handled above divides.
     */
    override fun call(arguments: Array<Any?>, context: FelContext): Any? {
        val a = arguments[0]
        if (arguments.size == 1) {
            return if (op == "-") OperateUtils.negate(a) else a
        }
        val b = arguments[1]
        return when (op) {
            "+" -> if (a is String || b is String) "" + a + b else OperateUtils.add(a, b)
            "-" -> OperateUtils.add(a, OperateUtils.negate(b))
            "*" -> (ScriptBuiltin.decimal(a) as BigDecimal).multiply(ScriptBuiltin.decimal(b) as BigDecimal)
            else -> OperateUtils.div(a, b)
        }
    }
}

/**
 * With a null mainDim, every target and factor must name its dimension, or OverrideData.parse
 * fails.
 */
class FelLambdaExpressionParser(private val cube: Cube, private val mainDim: Dimension?) {
    fun parse(e: FelLambdaExpression): ExpressionComputingUnit {
        val parsed = ParsedLambda(cube, mainDim, e)
        val node = try {
            // Fel parsing is not thread-safe.
            synchronized(engine) { engine.parse(e.expression) }
        } catch (ex: Exception) {
            // Fel's ParseException has no message; its cause names the error
            throw Res.getRuntimeException(Res.ExpressionParserException_1, ex, e.expression, ex.message ?: ex.cause)
        }
        return FelComputingUnit(parsed.target, parsed.factorNames, parsed.factors, e, node)
    }

    companion object {
        // Functions are bound while parsing, so they are registered first.
        private val engine: FelEngine = FelEngineImpl().apply {
            FelScriptBuiltin.registerFunctions(this)
            for (op in arrayOf("+", "-", "*", "/")) addFun(DecimalOperator(op))
        }
    }
}

class JsLambdaExpressionParser(private val cube: Cube, private val mainDim: Dimension?) {
    fun parse(e: JsLambdaExpression): ExpressionComputingUnit {
        val parsed = ParsedLambda(cube, mainDim, e)
        val script = try {
            (engine as Compilable).compile(e.expression)
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.ExpressionParserException_1, ex, e.expression, ex.message)
        }
        return JsComputingUnit(parsed.target, parsed.factorNames, parsed.factors, e, script)
    }

    companion object {
        // One engine per process: its global holds the wrappers registered once.
        private val engine: ScriptEngine by lazy {
            // Built on the first JavaScript parse; lazy's default synchronized mode runs
            // registerFunctions once, even when several threads parse at the same time. The lookup
            // by name returns null when the runtime has no Nashorn engine, which becomes the named
            // error.
            val result = ScriptEngineManager().getEngineByName("nashorn")
                ?: throw Res.getNullPointerException(Res.ExpressionParserException_2, "nashorn")
            JavaScriptBuiltin.registerFunctions(result)
            result
        }
    }
}
