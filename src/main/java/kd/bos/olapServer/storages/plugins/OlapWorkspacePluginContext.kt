package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * The server handle given to plugins.
 */
class OlapWorkspacePluginContext(val olapWorkspace: OlapWorkspace)
