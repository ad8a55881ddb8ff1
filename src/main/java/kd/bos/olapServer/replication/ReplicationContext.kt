package kd.bos.olapServer.replication

/**
 * Supplied by the host: the 16-byte md5 of the shared configuration (master and slave must pass the
 * same) and the web port sent in the handshake.
 */
class ReplicationContext(val configMd5: ByteArray, val webPort: Int) {
    init {
        require(configMd5.size == 16)
    }
}
