/*
 * Gives a formula the factor values of the target row being evaluated. switch must be called with
 * the unit, target key and factor array before the formula runs; getValue then maps a factor name
 * through the current unit's slot table to an index in that array. The scope owns a Fel context
 * and a lazily built JavaScript context, both binding the builtin name to this scope, so formula
 * helpers reach factor values through getValue.
 */
package kd.bos.olapServer.computingEngine

import javax.script.ScriptContext
import javax.script.SimpleBindings

import com.greenpineyu.fel.context.MapContext
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer.computingEngine.scriptBindings.ScriptBuiltin
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.Res
import kd.olap.fel.context.FelContext

/**
 * What a formula sees while one target row is evaluated.
 */
interface IComputingScope {
    fun switch(unit: IComputingUnit, targetKey: IDimensionKeys, factors: Array<Any?>)

    fun getValue(dimAndMembers: String): Any?
}

/**
 * Per-worker scope; holds the worker's Fel and JavaScript contexts.
 */
class ComputingScope : IComputingScope {
    private var _unit: IComputingUnit? = null
    private var _factors: Array<Any?> = emptyArray()
    var targetKey: IDimensionKeys? = null
        private set

    val felContext: FelContext = MapContext().apply { set(ScriptBuiltin.builtin, this@ComputingScope) }

    val jsContext: ScriptContext by lazy {
        JavaScriptBuiltin.createJsContext(SimpleBindings().apply { put(ScriptBuiltin.builtin, JavaScriptBuiltin(this@ComputingScope)) })
    }

    override fun switch(unit: IComputingUnit, targetKey: IDimensionKeys, factors: Array<Any?>) {
        _unit = unit
        this.targetKey = targetKey
        _factors = factors
    }

    override fun getValue(dimAndMembers: String): Any? {
        // Only expression units have a slot table; any other unit, a name that is not a factor of
        // the formula, or a slot beyond the array the caller passed all give an index that leads
        // to the error below.
        val slot = (_unit as? ExpressionComputingUnit)?.indexOfFactor(dimAndMembers) ?: -1
        if (slot < 0 || slot >= _factors.size) {
            throw Res.getRuntimeException(Res.ComputingScopeException_1, dimAndMembers)
        }
        return _factors[slot]
    }
}
