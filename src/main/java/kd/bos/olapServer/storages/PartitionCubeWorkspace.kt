package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem

/**
 * One partition. metadata is the sub-cube without the dimensions the partition fixes.
 */
class PartitionCubeWorkspace(metadata: Cube, path: String, val partitionItem: IPartitionItem) : AbstractCubeWorkspace(metadata, path)
