/*
 * Exposes the shared ScriptBuiltin helpers as functions of the Fel expression engine. Each
 * function is an anonymous CommonFunction that checks how many arguments it got before handing off
 * to ScriptBuiltin, and round and div first turn their digits argument into an Int. value and v
 * instead read a cell from the IComputingScope stored under "__builtin__" in the FelContext.
 * registerFunctions adds all seven to a FelEngine, and any expression that calls value or v needs
 * that scope in the context first.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.tools.Res
import kd.olap.fel.FelEngine
import kd.olap.fel.context.FelContext
import kd.olap.fel.function.CommonFunction

internal object FelScriptBuiltin {
    /**
     * "value" and "v" are two names for the same lookup, and both go through valueFel with the
     * scope taken from the evaluation context.
     */
    private val valueFun =
        object : CommonFunction() {
            override fun getName(): String {
                return "value"
            }

            override fun call(arguments: Array<Any?>, context: FelContext): Any? {
                // The caller must have stored an IComputingScope under "__builtin__"; a missing
                // entry or one of another type makes this cast throw.
                val scope = context["__builtin__"] as IComputingScope
                return valueFel(scope, arguments)
            }
        }

    private val vFun =
        object : CommonFunction() {
            override fun getName(): String {
                return "v"
            }

            override fun call(arguments: Array<Any?>, context: FelContext): Any? {
                val scope = context["__builtin__"] as IComputingScope
                return valueFel(scope, arguments)
            }
        }

    private val decimalFun =
        object : CommonFunction() {
            override fun getName(): String {
                return "decimal"
            }

            override fun call(arguments: Array<Any?>, context: FelContext): Any {
                // Exactly one argument is accepted; any other count throws the resource-built
                // exception that carries the usage signature.
                if (arguments.size != 1) {
                    throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "decimal(value: object): object")
                }
                return ScriptBuiltin.decimal(arguments[0])
            }
        }

    private val absFun =
        (object : CommonFunction() {
            override fun getName(): String {
                return "abs"
            }

            override fun call(arguments: Array<Any?>, context: FelContext): Any? {
                if (arguments.size != 1) {
                    throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "abs(value: object): object")
                }
                return ScriptBuiltin.abs(arguments[0])
            }
        })

    private val isEmptyFun =
        (object : CommonFunction() {
            override fun getName(): String {
                return "isEmpty"
            }

            override fun call(arguments: Array<Any?>, context: FelContext): Any {
                if (arguments.size != 1) {
                    throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "isEmpty(value : object) : bool")
                }
                return ScriptBuiltin.isEmpty(arguments[0])
            }
        })

    private val roundFun = object : CommonFunction() {
        override fun getName(): String {
            return "round"
        }

        override fun call(arguments: Array<Any?>, context: FelContext): Any? {
            if (arguments.size != 2) {
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "round(value : object, digits : int) : object")
            }
            val value = arguments[0]
            val arg2 = arguments[1]
            val digits: Int
            // Any Number is accepted here, not just Int, and toInt truncates it, so 2.9 gives 2
            // digits; a non-number throws and names argument position 2.
            if (arg2 is Int) {
                digits = arg2
            } else if (arg2 is Number) {
                digits = arg2.toInt()
            } else {
                throw Res.getRuntimeException(Res.ScriptBuiltException_3, "round", 2, "int")
            }
            return ScriptBuiltin.round(value, digits)
        }
    }

    private val divFun = object : CommonFunction() {
        override fun getName(): String {
            return "div"
        }

        override fun call(arguments: Array<Any?>, context: FelContext): Any? {
            // Three arguments divide with a fallback for the right-hand side, and a fourth also
            // rounds the quotient to that many digits.
            if (arguments.size != 3 && arguments.size != 4) {
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object")
            }
            val left = arguments[0]
            val right = arguments[1]
            val valueOnRightIsZero = arguments[2]
            val digits: Int
            if (arguments.size == 4) {
                val arg4 = arguments[3]
                // Converted the same way as round's digits: an Int is used as is, other Numbers
                // are truncated, and anything else throws naming argument 4.
                if (arg4 is Int) {
                    digits = arg4
                } else if (arg4 is Number) {
                    digits = arg4.toInt()
                } else {
                    throw Res.getRuntimeException(Res.ScriptBuiltException_3, "div", 4, "int")
                }
                return ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
            }
            return ScriptBuiltin.div(left, right, valueOnRightIsZero)
        }
    }

    /**
     * The checks run in this order: a missing or null first argument, then extra arguments, then a
     * first argument that is not a String. Only a single String reaches scope.getValue, so
     * value(1) throws the type error.
     */
    private fun valueFel(scope: IComputingScope, arguments: Array<Any?>): Any? {
        if (arguments.isEmpty() || arguments[0] == null) {
            throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "value(v : object) : object")
        }
        if (arguments.size > 1) {
            throw Res.getRuntimeException(Res.ScriptBuiltException_2, "value")
        }
        if (arguments[0] !is String) {
            throw Res.getRuntimeException(Res.ScriptBuiltException_3, "value", 1, "string")
        }
        return scope.getValue(arguments[0] as String)
    }

    /**
     * This must run on an engine before it evaluates any expression that calls these names.
     */
    fun registerFunctions(engine: FelEngine) {
        engine.addFun(valueFun)
        engine.addFun(vFun)
        engine.addFun(decimalFun)
        engine.addFun(absFun)
        engine.addFun(isEmptyFun)
        engine.addFun(roundFun)
        engine.addFun(divFun)
    }
}
