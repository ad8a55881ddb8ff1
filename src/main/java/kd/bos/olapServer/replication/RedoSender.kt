/*
 * Runs the master side of redo replication on one selector thread: it accepts connections only
 * from the configured slave host, parses length-prefixed signals from each, and answers them with
 * agree or disagree frames. A slave first opens a control channel and then a data channel, which
 * is matched to the control node by slave id. Synchronous slaves get each redo page pushed through
 * sync(), while each asynchronous slave gets its own thread that streams from the redo files. Each
 * loop round also sends keep-alives, drops slaves that stop acking, checks that
 * ReplicationManager.isVipHost() holds, and drives the master-to-slave switch. start() binds and
 * registers before the thread runs, and close() clears the running flag and joins.
 */
package kd.bos.olapServer.replication

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

import kd.bos.olapServer.tools.Res

/**
 * When ackTimeStat is null, no ack timing is recorded. The thread is named after this class.
 */
class RedoSender(private val conf: ReplicationConf, private val masterLSNContext: MasterLSNContext, private val context: ReplicationContext, private val ackTimeStat: TimeStatQueue? = null) : Thread(RedoSender::class.java.name) {
    /**
     * One selector serves the server socket and every slave control channel.
     */
    private val selector = Selector.open()
    private val serverSocket = ServerSocketChannel.open()

    /**
     * Volatile because close() clears it from another thread while run() polls it.
     */
    @Volatile
    private var isRunning: Boolean = false
    // The selector, redo writer and async slave threads all read and remove entries, also while
    // iterating, so the map is concurrent.
    private val slaves = ConcurrentHashMap<SocketChannel, SlaveNode>()

    /**
     * Read and written only on the selector thread, and compared with System.nanoTime().
     */
    private var lastKeepAliveTime: Long = 0L
    /**
     * Set once the MASTER_CLOSE frames have been sent, so they go out only once. Nothing in this
     * class clears it.
     */
    private var isSwitching: Boolean = false
    /**
     * Set in start() and on every check that finds the VIP on this host.
     */
    private var lastVipTime: Long = 0L

    init {
        // Non-blocking mode is required before the channel can be registered with the selector.
        serverSocket.configureBlocking(false)
    }

    override fun run() {
        try {
            while (isRunning) {
                // The timeout makes keepAlive, checkSwitch and checkVip run about once a second
                // even when no traffic arrives.
                selector.select(selectTimeoutMs)
                val keys = selector.selectedKeys()
                keepAlive()

                val keyIter = keys.iterator()
                while (keyIter.hasNext()) {
                    val key = keyIter.next()
                    // The selector never clears its selected-key set, so a key that is not removed
                    // would be reported again.
                    keyIter.remove()

                    // A key can be cancelled earlier in the same round, by closeSlave or by
                    // dealDataConnect.
                    if (!key.isValid)
                        continue

                    if (key.isAcceptable)
                        this.accept(key)

                    if (key.isReadable)
                        this.read(key)
                }

                checkSwitch()
                checkVip()
            }
        } catch (e: Exception) {
            if (ReplicationManager.logger.isErrorEnabled)
                ReplicationManager.logger.error("发送线程 异常退出。", e)
        } finally {
            // On exit, every remaining slave is closed before the selector and the server socket.
            slaves.values.forEach { it.close() }

            selector.close()
            serverSocket.close()
        }
    }

    fun accept(key: SelectionKey) {
        val ssc = key.channel() as ServerSocketChannel
        val clientChannel = ssc.accept()
        val socket = clientChannel.socket()
        val port = socket.port
        val ipAddress = socket.inetAddress.hostAddress

        // Only connections from the configured slave host are registered. Any other connection is
        // closed at once.
        if (ipAddress != conf._slave.host) {
            if (ReplicationManager.logger.isInfoEnabled)
                ReplicationManager.logger.info("不合法的连接，IP: $ipAddress, Port: $port。")
            clientChannel.close()
            return
        }
        // The new channel is treated as a control channel until it sends DATA_CONNECT.
        clientChannel.configureBlocking(false)
        val slave = SlaveNode(clientChannel)
        slave.key = clientChannel.register(selector, SelectionKey.OP_READ)
        slaves[clientChannel] = slave
    }

    /**
     * Reads into the slave's own buffer, flips it, handles every complete frame, then compacts it
     * so a partial frame waits for the next read. End of stream (-1) or any read error closes the
     * slave.
     */
    fun read(key: SelectionKey) {

        val sc = key.channel() as SocketChannel

        if (!slaves.containsKey(sc))
            throw Res.getRuntimeException(Res.RedoSenderException_2)

        val slave = slaves[sc] as SlaveNode

        try {
            val readByte = sc.read(slave.readBuffer)
            if (readByte == -1) {
                closeSlave(slave)
                return
            }
            slave.readBuffer.flip()
            while (hasCompleteSignal(slave.readBuffer)) {
                dealCmd(slave)
            }
            // compact keeps any unread tail of a partial frame and makes the buffer writable
            // again.
            slave.readBuffer.compact()
        } catch (e: Exception) {
            closeSlave(slave)
            return
        }

    }

    /**
     * Only acts while Master. If more than 10 s have passed since the last success and the VIP is
     * now elsewhere, status becomes Unavailable. For example, failures at 5 s only warn, because
     * lastVipTime is not refreshed, and a failure after 10 s demotes the node.
     */
    private fun checkVip() {
        if (!(ReplicationManager.status == ReplicationStatus.Master))
            return
        val now = System.nanoTime()
        if ((now - lastVipTime) > maxVipWaitTime) {
            if (ReplicationManager.logger.isWarnEnabled)
                ReplicationManager.logger.warn("vip 检测间隔超过10s")
            if (!ReplicationManager.isVipHost()) {
                if (ReplicationManager.logger.isErrorEnabled)
                    ReplicationManager.logger.error("vip 不在本机,不能作为Master")
                ReplicationManager.status = ReplicationStatus.Unavailable
                return
            }
        }
        if (ReplicationManager.isVipHost()) {
            lastVipTime = now
        } else {
            if (ReplicationManager.logger.isWarnEnabled)
                ReplicationManager.logger.warn("检测vip 不在本机")
        }
    }

    /**
     * Masking with 0xFF keeps negative bytes to two digits: -1 gives "ff" and 5 gives "05".
     */
    fun byteToHex(b: Byte): String? {
        var hex = Integer.toHexString(b.toInt() and 0xFF)
        if (hex.length < 2) {
            hex = "0$hex"
        }
        return hex
    }

    /**
     * Dumps the whole backing array, ignoring position and limit.
     */
    private fun printBuffer(buffer: ByteBuffer) {
        val result = StringBuilder("")
        for (b in buffer.array()) {
            result.append(byteToHex(b) + " ")
        }
        if (ReplicationManager.logger.isInfoEnabled)
            ReplicationManager.logger.info("readbuffer内容:$result")
    }

    /**
     * A frame is a length byte counting the whole frame, then a signal byte, then the payload,
     * which each handler consumes. hasCompleteSignal must have confirmed the full frame. Errors
     * are logged with a buffer dump and are not rethrown.
     */
    private fun dealCmd(slave: SlaveNode) {
        slave.readBuffer.get() // do not use the cmd length
        try {
            val signal = SignalType.byteToSignalType(slave.readBuffer.get())

            if (signal != SignalType.REDO_ACK)
                if (ReplicationManager.logger.isInfoEnabled)
                    ReplicationManager.logger.info("RedoSender 接受到控制指令:$signal")

            when (signal) {
                SignalType.CONTROL_CONNECT -> dealControlConnect(slave)
                SignalType.DATA_CONNECT -> dealDataConnect(slave)
                SignalType.START_STREAM -> dealStartStream(slave)
                SignalType.END_STREAM -> dealEndStream(slave)
                SignalType.REDO_ACK -> dealRedoAck(slave)
                SignalType.SWITCH_TO_MASTER -> dealSwitchToMaster(slave)
                SignalType.MASTER_CLOSE_ACK -> dealMasterCloseAck(slave)
                else -> throw Res.getRuntimeException(Res.RedoReceiverException_3)
            }
        } catch (e: Exception) {
            if (ReplicationManager.logger.isErrorEnabled) {
                ReplicationManager.logger.error("异常信息：" + Arrays.toString(e.stackTrace))
            }

            if (ReplicationManager.logger.isInfoEnabled) {
                ReplicationManager.logger.info("buffer信息：" + slave.readBuffer.toString())
            }

            printBuffer(slave.readBuffer)
        }
    }

    /**
     * The payload is a slave id byte, a 16-byte config MD5 and an int web port, so the frame is
     * 2+1+16+4 = 23 bytes. On an MD5 mismatch, DISAGREE is sent and the node stays registered.
     */
    private fun dealControlConnect(slave: SlaveNode) {
        slave.slaveId = slave.readBuffer.get()
        val masterConfigMd5 = context.configMd5
        val slaveConfigMd5 = ByteArray(16)
        slave.readBuffer.get(slaveConfigMd5)

        slave.webPort = slave.readBuffer.int

        if (!Arrays.equals(masterConfigMd5, slaveConfigMd5)) {
            if (ReplicationManager.logger.isErrorEnabled)
                ReplicationManager.logger.error(Res.RedoSenderException_4)
            sendDisAgree(slave, SignalType.CONTROL_CONNECT)
            return
        }

        sendAgree(slave, SignalType.CONTROL_CONNECT)
    }


    /**
     * Runs on the slave's second connection. The node for that connection is cancelled and
     * removed, so the selector stops reading it, and the channel becomes the dataChannel of the
     * control node with the same id. A slave listed in synSlavesID becomes synchronous. AGREE goes
     * back on the control channel.
     */
    private fun dealDataConnect(slave: SlaveNode) {
        val id = slave.readBuffer.get()
        slave.key?.cancel()
        slaves.remove(slave.controlChannel)

        val controlSlave = tryGetControlSlave(id)

        if (controlSlave != null) {
            if (conf._master.synSlavesID.contains(id)) {
                controlSlave.isAsync = false
            }
            controlSlave.dataChannel = slave.controlChannel
            sendAgree(controlSlave, SignalType.DATA_CONNECT)
        } else {
            slave.close()
            throw Res.getRuntimeException(Res.RedoSenderException_3)
        }
    }


    /**
     * The thread loops while the slave is ready and sleeps 100 ms whenever transferTo reports
     * false. The thread is not a daemon. A failure in the loop closes the slave, and the redo file
     * is always closed when the loop ends.
     */
    private fun startAsyncSlave(slave: SlaveNode) {
        if (ReplicationManager.logger.isInfoEnabled)
            ReplicationManager.logger.info("启动异步复制结点 slave" + slave.slaveId.toString())

        lateinit var transferFile: TransferredRedoFile

        try {
            transferFile = TransferredRedoFile(slave.startLSN, conf._node.redoPath, masterLSNContext)
        } catch (e: Throwable) {
            if (ReplicationManager.logger.isErrorEnabled)
                ReplicationManager.logger.error("启动异步复制结点slave" + slave.slaveId.toString() + "失败。", e)
            closeSlave(slave)
                return
        }

        slave.asyThread = thread(isDaemon = false, name = "Async slave " + slave.slaveId.toString()) {
            try {
                while (slave.ready) {
                    if (!transferFile.transferTo(slave.dataChannel!!)) {
                        sleep(100)
                    }
                }
            } catch (e: Throwable) {
                if (ReplicationManager.logger.isErrorEnabled)
                    ReplicationManager.logger.error("异步发送出现异常。", e)
                    slave.asyThread = null
                    closeSlave(slave)
            } finally {
                transferFile.close()
            }
        }
    }

    /**
     * A sync slave must start exactly at currentPage. An async slave may start earlier if that
     * redo is still kept. For example, with currentPage 1000, redoKeepSegments 2 and a fileSize of
     * 100, the lsn must lie in [800, 1000]. A redoKeepSegments of 0 means no lower bound.
     */
    private fun dealStartStream(slave: SlaveNode) {
        val lsn = slave.readBuffer.long
        val isValidSync = !slave.isAsync && lsn == masterLSNContext.currentPage
        if (ReplicationManager.logger.isInfoEnabled)
            ReplicationManager.logger.info("slave.isAsync=" + slave.isAsync + ",startLSN:" + lsn + ", master.currentPage:" + masterLSNContext.currentPage)
        val isRedoExist = (conf._node.redoKeepSegments == 0) || lsn >= masterLSNContext.currentPage - conf._node.redoKeepSegments.toLong() * LSNUtil.fileSize
        val isValidAsync = slave.isAsync && lsn <= masterLSNContext.currentPage && isRedoExist

        if (!isValidSync && !isValidAsync) {
            sendDisAgree(slave, SignalType.START_STREAM)
            return
        }

        // AGREE is sent before ready is set, so sync() does not push pages before the slave is
        // told to start.
        sendAgree(slave, SignalType.START_STREAM)

        slave.startLSN = lsn
        slave.ready = true
        // Resetting lastAckTime makes keepAlive count timeouts from the start of the stream, not
        // from connect.
        slave.lastAckTime = System.nanoTime()
        if (slave.isAsync) {
            startAsyncSlave(slave)
        }
    }

    private fun dealEndStream(slave: SlaveNode) {
        val lsn = slave.readBuffer.long
        slave.stopLSN = lsn
        sendAgree(slave, SignalType.END_STREAM)

        // An lsn of 0 closes the slave under its latch so that sync() cannot write to it
        // mid-close.
        if (lsn == 0L) {
            slave.latch()
            closeSlave(slave)
            slave.unlatch()
        }
    }

    /**
     * Per-slave ack state is always refreshed, but the shared lastACKLSN only moves forward. Acks
     * of 500 then 400 leave it at 500, and ackTimeStat records an end only on an advance.
     */
    private fun dealRedoAck(slave: SlaveNode) {
        val lsn = slave.readBuffer.long
        slave.lastAckTime = System.nanoTime()
        slave.lastAck = lsn
        slave.timeOutCount = 0
        if (lsn > masterLSNContext.lastACKLSN) {
            masterLSNContext.lastACKLSN = lsn
            ackTimeStat?.setEnd(lsn)
        }
    }

    private fun dealSwitchToMaster(slave: SlaveNode) {
        slave.readBuffer.get()
        sendAgree(slave, SignalType.SWITCH_TO_MASTER)
        // checkSwitch sees Transfering on a later loop round and starts sending MASTER_CLOSE.
        ReplicationManager.status = ReplicationStatus.Transfering
    }

    private fun dealMasterCloseAck(slave: SlaveNode) {
        slave.readBuffer.long
        closeSlave(slave)
        if (ReplicationManager.logger.isInfoEnabled)
            ReplicationManager.logger.info("接收到master close ack,此时 slave个数${slaves.size}")
        // Once the last slave has acknowledged and been closed, the switch to slave runs on its
        // own thread.
        if (slaves.size == 0) {
            this.createThreadSwitchToSlave()
        }
    }

    private fun createThreadSwitchToSlave(){
        ReplicationManager.switchThread = thread(name = "MaterToSlaveThread") { ReplicationManager.switchToSlave() }
    }

    /**
     * A 3-byte frame: length, AGREE, and the echoed request type, written on the control channel.
     */
    private fun sendAgree(slave: SlaveNode, reqCmdType: SignalType) {
        slave.sendBuffer.clear()
        slave.sendBuffer.put(3)
        slave.sendBuffer.put(SignalType.AGREE.code)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }

    private fun sendDisAgree(slave: SlaveNode, reqCmdType: SignalType) {
        slave.sendBuffer.clear()
        slave.sendBuffer.put(3)
        slave.sendBuffer.put(SignalType.DISAGREE.code)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }

    /**
     * A 2-byte frame: length and KEEP_ALIVE.
     */
    private fun sendKeepAlive(slave: SlaveNode) {
        slave.sendBuffer.clear()
        slave.sendBuffer.put(2)
        slave.sendBuffer.put(SignalType.KEEP_ALIVE.code)
        sendSignal(slave)
    }

    /**
     * A 10-byte frame: length, signal, and an 8-byte long holding the page before currentPage.
     */
    private fun sendMasterClose(slave: SlaveNode) {
        slave.sendBuffer.clear()
        slave.sendBuffer.put(10)
        slave.sendBuffer.put(SignalType.MASTER_CLOSE.code)
        val lastPage = LSNUtil.prePageLSN(masterLSNContext.currentPage)
        slave.sendBuffer.putLong(lastPage)
        sendSignal(slave)
    }

    /**
     * Needs at least the byte count given by the first byte. For example, 2 bytes remaining with a
     * length byte of 3 means waiting for more data.
     */
    private fun hasCompleteSignal(buffer: ByteBuffer): Boolean {
        if (buffer.remaining() == 0)
            return false
        if (buffer.remaining() < buffer.get(buffer.position()))
            return false

        return true
    }

    /**
     * Linear scan that returns the first node with that id.
     */
    private fun tryGetControlSlave(id: Byte): SlaveNode? {
        return slaves.values.firstOrNull { it.slaveId == id }
    }

    /**
     * Pushes one page to each ready synchronous slave, each under its latch, and a failed write
     * closes that slave. When nothing counted as sent, lastACKLSN jumps to currentPage so that
     * nothing waits for an ack. writeBuffer flips the buffer, so the page buffer's position must
     * mark the end of its data.
     */
    fun sync(redo: RedoPage) {
        if (!isRunning)
            return
        var sentCount = 0
        slaves.values.forEach {
            if (it.ready && !it.isAsync) {
                try {
                    it.latch()
                    // Each slave is sent a duplicate, so a failed send leaves the page whole for the
                    // next slave and for the redo file.
                    if (it.dataChannel != null)
                        writeBuffer(it.dataChannel!!, redo.buffer.duplicate())
                    sentCount++
                } catch (e: Exception) {
                    closeSlave(it)
                }finally {
                    it.unlatch()
                }
            }
        }
        if (sentCount == 0) {
            masterLSNContext.lastACKLSN = masterLSNContext.currentPage
            return
        }

        ackTimeStat?.setBegin(masterLSNContext.currentPage)
    }

    /**
     * Runs at most once per second. A ready slave with no ack for more than 3 s gains a timeout
     * each round and is closed when the count exceeds 3. With an ack at t=0, counts reach 1
     * through 4 at about 4 s to 7 s, and it is dropped at about 7 s.
     */
    private fun keepAlive() {
        val now = System.nanoTime()
        if ((now - lastKeepAliveTime) > keepAliveIntervalNs) {
            val closeSlavesList = ArrayList<SlaveNode>()
            slaves.values.forEach {
                if (!it.ready)
                    return@forEach
                if (now - it.lastAckTime > keepAliveTimeoutNs) {
                    it.timeOutCount += 1
                    if (ReplicationManager.logger.isInfoEnabled)
                        ReplicationManager.logger.info("slave" + it.slaveId.toString() + "连接超时" + it.timeOutCount + '次')
                    if (it.timeOutCount > maxTimeOutCount) {
                        if (ReplicationManager.logger.isWarnEnabled)
                            ReplicationManager.logger.warn("slave" + it.slaveId.toString() + " 确定为超时")
                        closeSlavesList.add(it)
                        return@forEach
                    }
                }
                val interval = now - lastKeepAliveTime
                // An interval over 2 s means the loop itself was delayed.
                if (interval > keepAliveIntervalNs * 2) {
                    if (ReplicationManager.logger.isWarnEnabled)
                        ReplicationManager.logger.warn("send alive interval:" + interval)
                }
                // Slaves that are timing out but are still under the limit keep getting
                // keep-alives.
                sendKeepAlive(it)
            }
            // Timed-out slaves are closed after the loop, each under its latch so that sync() does
            // not write to it while it closes.
            closeSlavesList.forEach { slave ->
                slave.latch()
                closeSlave(slave)
                slave.unlatch()
            }
            lastKeepAliveTime = now
        }
    }

    /**
     * Write errors close the slave instead of propagating into the selector loop.
     */
    private fun sendSignal(slave: SlaveNode) {
        try {
            writeBuffer(slave.controlChannel,  slave.sendBuffer)
        } catch (e: Exception) {
            closeSlave(slave)
        }
    }

    /**
     * After canSwitch succeeds, MASTER_CLOSE goes to every slave, and each MASTER_CLOSE_ACK is
     * handled by dealMasterCloseAck.
     */
    private fun checkSwitch() {
        if (ReplicationManager.status == ReplicationStatus.Transfering && !isSwitching) {
            if (ReplicationManager.canSwitch()) {
                isSwitching = true
                slaves.values.forEach { sendMasterClose(it) }
            }
        }
    }

    /**
     * Returns a new list of the toString() of each ready slave.
     */
    val readySlaves: ArrayList<String> get() {
        val readySlaves = ArrayList<String>()
        slaves.values.forEach{
            if (it.ready)
                readySlaves.add(it.toString())
        }
        return readySlaves
    }

    /**
     * Flips first, so the buffer must arrive in write mode. It then loops because a non-blocking
     * write may send only part of the buffer, spinning until all bytes are out.
     */
    private fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer) {
        buffer.flip()
        while (buffer.hasRemaining())
            channel.write(buffer)
    }

    /**
     * Removes the node by its control channel before closing it, so loops over the map no longer
     * see it.
     */
    private fun closeSlave(slave: SlaveNode) {
        if (ReplicationManager.logger.isWarnEnabled)
            ReplicationManager.logger.warn("关闭 slave" + slave.slaveId + " 连接")
        slaves.remove(slave.controlChannel)
        slave.close()
    }

    /**
     * A bind failure throws with the port and the thread is not started. The accept registration
     * and lastVipTime are set up before run() begins, so the first VIP timeout counts from here.
     */
    override fun start() {
        try {
            serverSocket.bind(InetSocketAddress(conf._master.bindPort))
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.RedoSenderException_1, conf._master.bindPort)
        }
        this.isRunning = true
        serverSocket.register(selector, SelectionKey.OP_ACCEPT)
        this.lastVipTime = System.nanoTime()
        super.start()
    }

    /**
     * The loop notices the cleared flag within about one select timeout, after which join returns.
     */
    fun close() {
        isRunning = false
        this.join()
    }

    companion object {
        private const val selectTimeoutMs = 1000L
        /**
         * 1 s in nanoseconds.
         */
        private const val keepAliveIntervalNs = 1000L * 1000 * 1000
        private const val keepAliveTimeoutNs = keepAliveIntervalNs * 3
        private const val maxTimeOutCount = 3
        /**
         * 10 s in nanoseconds.
         */
        private const val maxVipWaitTime = 10L * 1000 * 1000 * 1000
    }
}
