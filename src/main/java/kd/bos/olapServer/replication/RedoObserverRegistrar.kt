/*
 * Plugin callback that adds a redo observer, writing through the master, to each input row writer
 * being created, but only when master mode is on and replication is not disabled for the cube.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.RedoCubeDataObserver
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs

internal object RedoObserverRegistrar : ((CubeWorkspacePluginContext,InputRowWriterCreatingEventArgs)->Unit) {
    override fun invoke(sender: CubeWorkspacePluginContext, e: InputRowWriterCreatingEventArgs) {
        if (ReplicationManager.enableMaster && !ReplicationManager.isDisable(sender.cubeId)) {
            e.registerObserver(RedoCubeDataObserver(LocalRedo(ReplicationManager.master), e.dataObserverContext));
        }
    }
}
