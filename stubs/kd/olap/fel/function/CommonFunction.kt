// Stand-in for the maker's Fel fork (kd.olap.fel): hands the work to the served org.eweb4j:fel:0.8.
package kd.olap.fel.function

import com.greenpineyu.fel.parser.FelNode
import kd.olap.fel.context.FelContext

/**
 * A function that receives its evaluated arguments together with the evaluation context.
 */
abstract class CommonFunction : com.greenpineyu.fel.function.CommonFunction() {
    abstract fun call(arguments: Array<Any?>, context: FelContext): Any?

    override fun call(node: FelNode, context: FelContext): Any? = call(evalArgs(node, context), context)

    override fun call(arguments: Array<Any?>): Any? = throw UnsupportedOperationException(name)
}
