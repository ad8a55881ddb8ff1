package kd.bos.olapServer.monitorReports

enum class HealthReportLevel {
    Warning,
    Error
}

/**
 * forbidPrivilege: the PrivilegeType bits blocked while the report is open.
 */
class HealthReport(val id: String, val cubeName: String?, val message: String,
                   val level: HealthReportLevel, val forbidPrivilege: Int)
