/*
 * Iterates the workspace's health reports by delegating to its collection.
 */
package kd.bos.olapServer.monitorReports

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * The server's open health reports.
 */
class OlapHealthReportContainer(private val olapWorkspace: OlapWorkspace) : Iterable<HealthReport> {
    override fun iterator(): Iterator<HealthReport> = olapWorkspace.healthReports.iterator()
}
