package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.storages.CubeWorkspace

/**
 * The cube handle given to plugins and writer-creating handlers.
 */
class CubeWorkspacePluginContext(val cubeWorkspace: CubeWorkspace) {
    val cubeId: Int
        get() = cubeWorkspace.cubeId
}
