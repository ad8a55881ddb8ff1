/*
 * Keeps the access strategies of a cube and rejects an action when any strategy forbids its
 * privilege bit. The copy-on-write list lets verify iterate while other threads add or remove
 * strategies.
 */
package kd.bos.olapServer.security

import java.util.concurrent.CopyOnWriteArrayList

class AccessStrategyCollection {
    private val strategies = CopyOnWriteArrayList<IAccessStrategy>()

    fun add(strategy: IAccessStrategy) {
        strategies.add(strategy)
    }

    fun remove(strategy: IAccessStrategy) {
        strategies.remove(strategy)
    }

    /**
     * Throws with the message of the first strategy that forbids the action.
     */
    fun verify(action: OlapActions) {
        for (strategy in strategies) {
            // Infix and binds tighter than !=, so this tests the overlap: a forbid mask of 6
            // (Write and Compute) against ActionCompute's 4 gives 4 and throws.
            if (strategy.forbidPrivilege and action.privilege != 0) {
                throw RuntimeException(strategy.getMessage())
            }
        }
    }
}
