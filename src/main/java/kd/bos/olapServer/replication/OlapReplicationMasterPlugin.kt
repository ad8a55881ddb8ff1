/*
 * Keeps RedoObserverRegistrar attached to the row-writer creation event of each cube workspace.
 * The constructor hooks the already loaded workspaces and registers a loading handler for later
 * ones, and close undoes both.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

/**
 * Subscribes RedoObserverRegistrar to the writers of every loaded cube and of each cube loaded
 * later.
 */
class OlapReplicationMasterPlugin(private val context: OlapWorkspacePluginContext) : OlapWorkspacePlugin() {
    /**
     * Held in a field so close can remove the same lambda instance that init added.
     */
    private val loading: (OlapWorkspacePluginContext, CubeWorkspaceEventArgs) -> Unit = { _, e ->
        e.context.cubeWorkspace.inputRowWriterCreating.add(RedoObserverRegistrar)
    }

    init {
        val olap = context.olapWorkspace
        olap.cubeWorkspaceLoading.add(loading)
        olap.getLoadedWorkspaces().forEach { it.inputRowWriterCreating.add(RedoObserverRegistrar) }
    }

    override fun close() {
        val olap = context.olapWorkspace
        olap.cubeWorkspaceLoading.remove(loading)
        olap.getLoadedWorkspaces().forEach { it.inputRowWriterCreating.remove(RedoObserverRegistrar) }
    }

    companion object {
        const val olapReplicationPluginKey = "olapReplicationPlugin"
    }
}
