package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.locks.ReentrantLock

/**
 * A connected slave as the master sees it: its control channel, and the data channel once attached.
 */
class SlaveNode(val controlChannel: SocketChannel) {
    var key: SelectionKey? = null
    val readBuffer: ByteBuffer = ByteBuffer.allocate(1024)
    val sendBuffer: ByteBuffer = ByteBuffer.allocate(64)
    var slaveId: Byte = 0
    var webPort: Int = 0
    var isAsync = true
    var dataChannel: SocketChannel? = null
    var startLSN: Long = 0L
    var stopLSN: Long = 0L
    @Volatile
    var ready = false
    @Volatile
    var lastAckTime: Long = 0L
    @Volatile
    var lastAck: Long = 0L
    var timeOutCount = 0
    @Volatile
    var asyThread: Thread? = null
    private val lock = ReentrantLock()

    fun latch() {
        lock.lock()
    }

    fun unlatch() {
        lock.unlock()
    }

    /**
     * Stops the async sender (without joining it: close may run on that thread) and closes both
     * channels.
     */
    fun close() {
        ready = false
        key?.cancel()
        try {
            dataChannel?.close()
        } finally {
            controlChannel.close()
        }
    }

    override fun toString(): String {
        val address = try {
            controlChannel.socket().inetAddress?.hostAddress
        } catch (e: Exception) {
            null
        }
        return "slave$slaveId($address, webPort=$webPort, async=$isAsync, ack=$lastAck)"
    }
}
