/*
 * Implements a javax.script ScriptContext over two scopes: ENGINE_SCOPE calls go through to the
 * wrapped engineContext, while GLOBAL_SCOPE is a binding held here that setBindings can replace.
 * Lookups without a scope check the engine bindings first and fall back to the held binding, so an
 * engine name hides a global one of the same name. Reader, writer and error writer are all
 * delegated to engineContext, so setting them here changes the shared context.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import java.io.Reader
import java.io.Writer
import javax.script.Bindings
import javax.script.ScriptContext

/**
 * ENGINE_SCOPE is the shared engine context's (the Nashorn global with the wrappers), GLOBAL_SCOPE
 * the per-call binding holding __builtin__.
 */
internal class JavaScriptContext(private val engineContext: ScriptContext, private var binding: Bindings) : ScriptContext {
    override fun setBindings(bindings: Bindings?, scope: Int) {
        when (scope) {
            ScriptContext.ENGINE_SCOPE -> engineContext.setBindings(bindings, scope)
            // A null global binding is refused with NullPointerException, so binding is never null
            // and the unscoped lookups below use it without checks.
            ScriptContext.GLOBAL_SCOPE -> binding = bindings ?: throw NullPointerException()
            else -> throw IllegalArgumentException("Invalid scope value.")
        }
    }

    override fun getBindings(scope: Int): Bindings? = when (scope) {
        ScriptContext.ENGINE_SCOPE -> engineContext.getBindings(ScriptContext.ENGINE_SCOPE)
        ScriptContext.GLOBAL_SCOPE -> binding
        else -> throw IllegalArgumentException("Invalid scope value.")
    }

    override fun setAttribute(name: String, value: Any?, scope: Int) {
        // A scope other than the two raises IllegalArgumentException inside getBindings before the
        // !! is reached; the !! can fail only if the engine context returns null bindings.
        getBindings(scope)!![name] = value
    }

    override fun getAttribute(name: String, scope: Int): Any? = getBindings(scope)!![name]

    override fun removeAttribute(name: String, scope: Int): Any? = getBindings(scope)!!.remove(name)

    /**
     * The engine bindings win only when they contain the key, so a key present there with value
     * null returns null instead of falling back to the held binding.
     */
    override fun getAttribute(name: String): Any? {
        val engineBindings = getBindings(ScriptContext.ENGINE_SCOPE)
        if (engineBindings != null && engineBindings.containsKey(name)) return engineBindings[name]
        return binding[name]
    }

    override fun getAttributesScope(name: String): Int {
        val engineBindings = getBindings(ScriptContext.ENGINE_SCOPE)
        if (engineBindings != null && engineBindings.containsKey(name)) return ScriptContext.ENGINE_SCOPE
        // -1 is returned when the name is in neither scope.
        return if (binding.containsKey(name)) ScriptContext.GLOBAL_SCOPE else -1
    }

    override fun getWriter(): Writer = engineContext.writer

    override fun getErrorWriter(): Writer = engineContext.errorWriter

    override fun setWriter(writer: Writer?) {
        engineContext.writer = writer
    }

    override fun setErrorWriter(writer: Writer?) {
        engineContext.errorWriter = writer
    }

    override fun getReader(): Reader = engineContext.reader

    override fun setReader(reader: Reader?) {
        engineContext.reader = reader
    }

    /**
     * Engine scope is listed first, the same order the unscoped lookups use.
     */
    override fun getScopes(): MutableList<Int> = mutableListOf(ScriptContext.ENGINE_SCOPE, ScriptContext.GLOBAL_SCOPE)
}
