package kd.bos.olapServer.replication

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File
import kd.bos.olapServer.tools.JsonHelper

/**
 * Replication conf file (JSON). "slave" names the peer: the master accepts only its host, the slave
 * connects to its host and port.
 */
class ReplicationConf {
    @JvmField
    @field:JsonProperty("node")
    var _node = NodeConf()
    @JvmField
    @field:JsonProperty("master")
    var _master = MasterConf()
    @JvmField
    @field:JsonProperty("slave")
    var _slave = SlaveConf()

    class NodeConf {
        var serverID: Int = 0
        var redoPath: String = ""
        var redoKeepSegments: Int = 0
        var enableStat: Boolean = false
        var backupPath: String = ""
        /** Empty: no VIP check. */
        var vip: String = ""
        /** "master" or "slave". */
        var role: String = ""
        var disableCubes: List<Int> = emptyList()
        /** Name shared by the nodes of one pair; its md5 is the digest the start passes. */
        var cluster: String = ""
    }

    class MasterConf {
        var bindPort: Int = 0
        var enableWriteDisk: Boolean = true
        var synSlavesID: List<Byte> = emptyList()
    }

    class SlaveConf {
        var host: String = ""
        var port: Int = 0
    }

    companion object {
        fun read(path: String): ReplicationConf = JsonHelper.mapper.readValue(File(path), ReplicationConf::class.java)
    }
}
