package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * The writer's state as seen from an observer callback.
 */
interface ICubeDataObserverContext {
    val cubeId: Int
    val tid: Long
    val partitionId: Int
    val index: Int
    val globalIndex: Long
    val keyInPartition: IDimensionKeys
}
