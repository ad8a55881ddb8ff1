package kd.bos.olapServer.server

import java.security.MessageDigest
import kd.bos.olapServer.replication.ReplicationConf
import kd.bos.olapServer.replication.ReplicationContext
import kotlin.system.exitProcess

/**
 * Runs a node: `<root folder> [<replication conf file>]` until the process is stopped, then closes
 * the server. The md5 of the conf's node.cluster is the configuration digest both nodes compare.
 */
fun main(args: Array<String>) {
    val server = OlapServer(args[0], startGC = true)
    Runtime.getRuntime().addShutdownHook(Thread {
        println("stopping: ${server.replicationStatus} ${server.replicationDisplayInfo}")
        server.close()
    })
    if (args.size > 1) {
        val cluster = ReplicationConf.read(args[1])._node.cluster
        try {
            server.initReplication(args[1], ReplicationContext(MessageDigest.getInstance("MD5").digest(cluster.toByteArray()), 0))
        } catch (e: Exception) {
            e.printStackTrace()
            exitProcess(1)
        }
    }
    println("started: ${server.replicationStatus}")
    Thread.currentThread().join()
}
