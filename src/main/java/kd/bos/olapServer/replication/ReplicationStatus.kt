/*
 * Replication states that ReplicationManager sets and compares for this node.
 */
package kd.bos.olapServer.replication

enum class ReplicationStatus {
    None, Master, Slave, Transfering, Backup, Recover, Unavailable
}
