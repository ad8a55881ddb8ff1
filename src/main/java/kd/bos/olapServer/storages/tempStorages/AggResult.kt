package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey

/**
 * An aggregated target value. targetKeyIndexAtMainCube -2 means the main-cube row is unknown, so
 * the copy-back adds or updates by key.
 */
class AggResult(val measureValue: Any, val key: SimpleRowKey, val targetKeyIndexAtMainCube: Long)
