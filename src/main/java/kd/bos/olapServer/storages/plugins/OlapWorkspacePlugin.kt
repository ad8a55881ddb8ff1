package kd.bos.olapServer.storages.plugins

import java.io.Closeable

/**
 * Base of server plugins; closed with the server.
 */
abstract class OlapWorkspacePlugin : Closeable {
    override fun close() {
    }
}
