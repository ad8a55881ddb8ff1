/*
 * Adapts a no-argument Kotlin lambda into a Runnable that calls it on each run.
 */
package kd.bos.olapServer.storages

internal class FunctionRunnable(private val function: () -> Unit) : Runnable {
    override fun run() {
        function()
    }
}
