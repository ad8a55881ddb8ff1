/*
 * Tells whether a backup record is a total or an increment record.
 */
package kd.bos.olapServer.replication

enum class BackupType {
    Total, Increment
}
