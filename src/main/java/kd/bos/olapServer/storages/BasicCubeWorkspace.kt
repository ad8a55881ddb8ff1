package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube

/**
 * The store of an unpartitioned cube.
 */
class BasicCubeWorkspace(metadata: Cube, path: String) : AbstractCubeWorkspace(metadata, path)
