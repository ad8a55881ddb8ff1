/*
 * Bridges JavaScript scripts to ScriptBuiltin. registerFunctions evaluates global wrapper
 * functions into one shared static script context, and each wrapper forwards to whatever
 * __builtin__ resolves to at call time. A JavaScriptBuiltin instance bound to one IComputingScope
 * serves as that object: its methods hand off to ScriptBuiltin, and getValue reads cells from the
 * scope. createJsContext pairs the shared context with the bindings for each evaluation.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.ScriptEngine
import javax.script.SimpleScriptContext

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.IComputingScope

internal class JavaScriptBuiltin(private val scope: IComputingScope) {

    fun decimal(value: Any?): Any? {
        return ScriptBuiltin.decimal(value)
    }

    fun abs(value: Any?): Any? {
        return ScriptBuiltin.abs(value)
    }

    // An empty cell reads as null, which JavaScript arithmetic takes as zero.
    fun getValue(dimAndMembers: String): Any? {
        return scope.getValue(dimAndMembers).let { if (it === undefined) null else it }
    }

    fun isEmpty(value: Any?): Boolean {
        return ScriptBuiltin.isEmpty(value)
    }

    fun round(value: Any?, digits: Int): Any? {
        return ScriptBuiltin.round(value, digits)
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? {
        return ScriptBuiltin.div(left, right, valueOnRightIsZero)
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? {
        return ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
    }

    companion object {
        /**
         * Every context made by createJsContext shares this one object, so registerFunctions must
         * have run on it before those scripts call the wrappers.
         */
        private val engineContext = SimpleScriptContext()

        fun createJsContext(binding: Bindings): ScriptContext {
            return JavaScriptContext(engineContext, binding)
        }

        fun registerFunctions(engine: ScriptEngine) {
            // The div wrapper tests d === undefined so that a call with three arguments reaches
            // the overload without digits.
            val js = """
                        function decimal (c){ return __builtin__.decimal(c); }
                        function abs (c){ return __builtin__.abs(c); }
                        function value (c){ return __builtin__.getValue(c); }
                        function v (c){ return __builtin__.getValue(c); }
                        function isEmpty(c){ return __builtin__.isEmpty(c); }
                        function round(v,d){ return __builtin__.round(v,d); }
                        function div(l,r,z,d){ return d === undefined ? __builtin__.div(l,r,z) : __builtin__.div(l,r,z,d); }
        """.trimIndent()
            engine.eval(js, engineContext)
        }
    }
}
