/*
 * Defines the privileges as bit flags and maps each server action to exactly one of them, so one
 * forbid mask can hold several privileges and a single bitwise AND tests an action against it.
 */
package kd.bos.olapServer.security

enum class PrivilegeType(val code: Int) {
    /**
     * Zero overlaps no flag, so a mask of None forbids nothing.
     */
    None(0),
    Read(1),
    Write(2),
    Compute(4),
    SingleCubeBackup(8),
    SingleCubeRecovery(16),
    TotalBackup(32),
    TotalRecovery(64),
    MetadataUpdate(128),
    /**
     * The sum of the eight flags above, 1 + 2 + ... + 128 = 255, so a mask of All forbids every
     * action.
     */
    All(255)
}

enum class OlapActions(val privilege: Int) {
    ActionQuery(PrivilegeType.Read.code),
    ActionWrite(PrivilegeType.Write.code),
    ActionCompute(PrivilegeType.Compute.code),
    ActionMetadataUpdate(PrivilegeType.MetadataUpdate.code),
    ActionCubeBackup(PrivilegeType.SingleCubeBackup.code),
    ActionCubeRecovery(PrivilegeType.SingleCubeRecovery.code),
    ActionTotalBackup(PrivilegeType.TotalBackup.code),
    ActionTotalRecovery(PrivilegeType.TotalRecovery.code)
}

interface IAccessStrategy {
    /**
     * PrivilegeType bits this strategy forbids.
     */
    val forbidPrivilege: Int

    fun getMessage(): String
}
