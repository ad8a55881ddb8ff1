package kd.bos.olapServer.server

import java.util.Locale
import kd.bos.olapServer.performanceStatistics.CommandContext

/**
 * A caller's session; creating it binds its locale to the current thread (Res reads it). Must
 * not use Res: Res reads getCurrentLocale while it initialises.
 */
class OlapSession(val cubeName: String = "", val locale: Locale = Locale.getDefault()) {
    var context: CommandContext? = null

    init {
        current.set(this)
    }

    companion object {
        private val current = ThreadLocal<OlapSession>()

        fun getCurrentLocale(): Locale = current.get()?.locale ?: Locale.getDefault()
    }
}
