package kd.bos.olapServer.monitorReports

import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.security.IAccessStrategy

/**
 * Open reports by id. Their forbidden privileges are enforced through accessStrategies.
 */
class HealthReportContainer(accessStrategies: AccessStrategyCollection) : Iterable<HealthReport> {
    private val reports = ConcurrentHashMap<String, HealthReport>()

    init {
        accessStrategies.add(object : IAccessStrategy {
            override val forbidPrivilege: Int
                get() = reports.values.fold(0) { r, it -> r or it.forbidPrivilege }

            override fun getMessage(): String =
                reports.values.filter { it.forbidPrivilege != 0 }.joinToString("; ") { it.message }
        })
    }

    /**
     * Adds the report, or replaces the one with the same id.
     */
    fun commit(report: HealthReport) {
        reports[report.id] = report
    }

    fun solveById(id: String) {
        reports.remove(id)
    }

    override fun iterator(): Iterator<HealthReport> = reports.values.toList().iterator()
}
