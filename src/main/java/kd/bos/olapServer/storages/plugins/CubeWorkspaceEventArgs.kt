package kd.bos.olapServer.storages.plugins

/**
 * Argument of OlapWorkspace.cubeWorkspaceLoading.
 */
class CubeWorkspaceEventArgs(val context: CubeWorkspacePluginContext)
