package kd.bos.olapServer.backup

import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

object BackupConstant {
    /** Each header is exactly 23 UTF-8 bytes. */
    const val backupFileHeader_v1 = "OLAPSERVER_BACKUP_V0001"
    const val backupFileHeader_v2 = "OLAPSERVER_BACKUP_V0002"
    const val backupFileHeader_v3 = "OLAPSERVER_BACKUP_V0003"
    const val backupFileHeader_v4 = "OLAPSERVER_BACKUP_V0004"

    /**
     * "" for the main workspace, else the partition's folder name.
     */
    fun getPartitionKey(cubeWorkspace: AbstractCubeWorkspace): String =
        (cubeWorkspace as? PartitionCubeWorkspace)?.partitionItem?.key ?: ""
}
