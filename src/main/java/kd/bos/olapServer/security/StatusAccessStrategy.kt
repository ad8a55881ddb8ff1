/*
 * Computes once, in the constructor, a bitmask of privileges forbidden under a given replication
 * status, as the complement of the privileges that status allows; getMessage builds a localized
 * message naming the status.
 */
package kd.bos.olapServer.security

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.tools.Res

class StatusAccessStrategy(private val status: ReplicationStatus) : IAccessStrategy {

    override val forbidPrivilege: Int

    init {
        // privileges allowed in each status; everything else is forbidden
        val allowedPrivilege = when (status) {
            ReplicationStatus.None -> PrivilegeType.All.code
            // The xor clears TotalRecovery's bits from All, so a master allows everything except
            // total recovery, given that All contains those bits.
            ReplicationStatus.Master -> PrivilegeType.All.code xor PrivilegeType.TotalRecovery.code
            ReplicationStatus.Slave -> PrivilegeType.Read.code or PrivilegeType.TotalBackup.code or PrivilegeType.SingleCubeRecovery.code or PrivilegeType.SingleCubeBackup.code
            ReplicationStatus.Transfering -> PrivilegeType.None.code
            ReplicationStatus.Backup -> PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code
            ReplicationStatus.Recover -> PrivilegeType.None.code
            ReplicationStatus.Unavailable -> PrivilegeType.None.code
            else -> throw NotSupportedException()
        }
        // inv() flips every bit of the Int, so bits outside any defined privilege are forbidden
        // too; a status allowing None.code forbids all bits that None.code leaves clear.
        this.forbidPrivilege = allowedPrivilege.inv()
    }

    override fun getMessage(): String {
        return Res.format(Res.StatusAccessStrategyException_1, status.name)
    }
}
