/*
 * Runs the slave side of redo replication. It opens a control socket and a data socket to the
 * configured host and completes a handshake over the control socket. It then writes the redo pages
 * that arrive on the data socket into a local redo file. start connects both channels, registers
 * them with one selector and sends the first signal before the thread starts; run then dispatches
 * readable keys to readControlChannel or readDataChannel until isRunning turns false. Each AGREE
 * moves the handshake to its next step: control connect, data connect, start stream, and then
 * status Slave. Each full page must carry slaveLSNContext.nextWritePage; it is written, the LSN is
 * advanced and a redo ack is sent. ReplicationManager.status is read and changed throughout, and
 * it decides how timeouts, faults and closing behave.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicBoolean
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.tools.Res
import kotlin.concurrent.thread

class RedoReceiver(
        private val conf: ReplicationConf,
        private val slaveLSNContext: SlaveLSNContext,
        private val context: ReplicationContext,
        private val delayTimeStat: TimeStatQueue? = null
) : Thread(RedoReceiver::class.java.name), Closeable {
    companion object {
        private const val bufferSize = 1024
        private const val selectTimeoutMs = 1000L
        /**
         * Five seconds in nanoseconds; the Int product 5 * 1000 * 1000 fits before the Long factor
         * widens it.
         */
        private const val keepAliveTimeoutNs = 5 * 1000 * 1000 * 1000L
        /**
         * Sixty seconds of silence; past this, dealTimeout closes the receiver instead of treating
         * the silence as a network fault.
         */
        private const val maxWaitVipNs = 60 * 1000 * 1000 * 1000L
    }

    @Volatile
    private var isRunning = false
    /**
     * The read buffer keeps a partial signal between reads. The send buffer is shared, which is
     * why every send method is synchronized.
     */
    private val signalReadBuffer = ByteBuffer.allocate(bufferSize)
    private val signalSendBuffer = ByteBuffer.allocate(bufferSize)

    /**
     * Filled across as many reads as needed; a page counts as received only when its buffer has no
     * room left.
     */
    private val recvPage = WritedRedoPage()
    private var redoFile: WritedRedoFile? = null

    private var controlChannel = SocketChannel.open()
    private var dataChannel = SocketChannel.open()

    private val selector = Selector.open()
    private var controlChannelKey: SelectionKey? = null
    private var dataChannelKey: SelectionKey? = null

    /**
     * Stays -1 until MASTER_CLOSE supplies the last page LSN the master will send.
     */
    private var lastPage = -1L
    private var lastKeepAliveTime = 0L

    /**
     * Keeps the switch-to-master thread from being created more than once.
     */
    private val isSwitching = AtomicBoolean(false)


    override fun run() {
        while (isRunning) {
            try {
                selector.select(selectTimeoutMs)
                val keys = selector.selectedKeys()
                // select waited the full second with nothing ready, so the keep-alive clock is
                // checked.
                if (keys.isEmpty()) {
                    dealTimeout()
                }
                val keyIter = keys.iterator()
                while (keyIter.hasNext()) {
                    val key = keyIter.next()
                    // The selector never clears its selected set itself, so a key left in it would
                    // be handled again.
                    keyIter.remove()
                    if (!key.isValid || !key.isReadable) {
                        continue
                    }
                    val sc = key.channel() as SocketChannel
                    if (sc === controlChannel) {
                        readControlChannel()
                    } else {
                        readDataChannel()
                    }
                }
                checkVip()
            } catch (e: Exception) {
                ReplicationManager.logger.error("接收线程异常。", e)
            }
        }
        controlChannel.close()
        dataChannel.close()
        redoFile?.close()
    }

    private fun readControlChannel() = try {
        val readByte = controlChannel.read(signalReadBuffer)
        if (readByte == -1) {
            ReplicationManager.logger.error("读取控制指令错误,readByte=-1")
            dealNetworkException()
        } else {
            // Flip to consume every complete signal, then compact so that a trailing partial
            // signal moves to the front for the next read.
            signalReadBuffer.flip()
            while (signalReadBuffer.hasCompleteSignal()) {
                dealSignal()
            }
            signalReadBuffer.compact()
        }
    } catch (e: Exception) {
        ReplicationManager.logger.error("读取控制指令发生错误。", e)
        dealNetworkException()
    }

    private fun dealSignal() {
        // Each signal is a length byte counting the whole signal, a type byte, then its payload;
        // hasCompleteSignal has already used the length.
        signalReadBuffer.get() //signal length
        val signal = SignalType.byteToSignalType(signalReadBuffer.get())
        if (signal != SignalType.KEEP_ALIVE) {
            ReplicationManager.logger.info("RedoReceiver 接受到控制指令:$signal")
        }
        when (signal) {
            SignalType.AGREE -> dealAgree()
            SignalType.DISAGREE -> dealDisagree()
            SignalType.KEEP_ALIVE -> dealKeepAlive()
            SignalType.MASTER_CLOSE -> dealMasterClose()
            else -> throw Res.getRuntimeException(Res.RedoReceiverException_3)
        }
    }

    private fun dealAgree() {
        // The AGREE payload names the request being agreed to.
        when (SignalType.byteToSignalType(signalReadBuffer.get())) {
            SignalType.CONTROL_CONNECT -> sendDataConnect()
            SignalType.DATA_CONNECT -> sendStartStream()
            SignalType.START_STREAM -> {
                // The data channel is already registered from start; registering it again with the
                // same selector only sets its interest set again.
                dataChannel.register(selector, SelectionKey.OP_READ)
                ReplicationManager.status = ReplicationStatus.Slave
            }
            // The master accepted END_STREAM, so the loop stops.
            SignalType.END_STREAM -> isRunning = false
            SignalType.SWITCH_TO_MASTER -> {}
            else -> throw Res.getRuntimeException(Res.RedoReceiverException_2)
        }
    }

    private fun dealDisagree() =
            when (SignalType.byteToSignalType(signalReadBuffer.get())) {
                // A refused handshake step closes the receiver.
                SignalType.CONTROL_CONNECT, SignalType.DATA_CONNECT, SignalType.START_STREAM -> dealClose()
                else -> throw Res.getRuntimeException(Res.RedoReceiverException_2)
            }

    private fun dealKeepAlive() {
        // Each keep-alive is answered with an ack of the last written page, and the timeout clock
        // restarts.
        sendRedoAck()
        lastKeepAliveTime = System.nanoTime()
    }

    private fun dealMasterClose() {
        // The payload is the master's last page LSN. If that page is already written, the ack and
        // switch happen now; otherwise readDataChannel does this when the page arrives.
        lastPage = signalReadBuffer.long
        if (lastPage == LSNUtil.prePageLSN(slaveLSNContext.nextWritePage)) {
            sendMasterCloseAck(lastPage)
            createThreadToSwitch()
        }
    }

    private fun dealTimeout() {
        // With 3 s elapsed this returns; with 10 s it goes to dealNetworkException; with 70 s it
        // goes to dealClose.
        if (System.nanoTime() - lastKeepAliveTime < keepAliveTimeoutNs) {
            return
        } else if (System.nanoTime() - lastKeepAliveTime > maxWaitVipNs) {
            dealClose()
            return
        }
        ReplicationManager.logger.warn("已超时,当前状态：${ReplicationManager.status}")
        dealNetworkException()
    }

    private fun dealClose() {
        // As Slave, END_STREAM is sent and the loop stops on the master's AGREE. If the send
        // throws, or in any other status, the loop stops directly. The status becomes Unavailable
        // in every case.
        when (ReplicationManager.status) {
            ReplicationStatus.Slave -> try {
                sendEndStream()
            } catch (e: Exception) {
                isRunning = false
            }
            else -> isRunning = false
        }
        ReplicationManager.status = ReplicationStatus.Unavailable
    }

    private fun dealNetworkException() {
        ReplicationManager.logger.warn("网络异常,当前状态：${ReplicationManager.status}")
        // Cancelled keys stop the selector reporting either channel. Status then decides what
        // follows: Unavailable closes, Slave and Backup wait, Transfering switches, and any other
        // status throws.
        controlChannelKey?.cancel()
        dataChannelKey?.cancel()
        when (ReplicationManager.status) {
            ReplicationStatus.Unavailable -> dealClose()
            ReplicationStatus.Slave, ReplicationStatus.Backup -> {}
            ReplicationStatus.Transfering -> createThreadToSwitch()
            else -> throw NotSupportedException()
        }
    }

    private fun readDataChannel() {
        try {
            val readByte = dataChannel.read(recvPage.buffer)
            if (readByte == -1) {
                ReplicationManager.logger.error("读取数据指令错误,readByte=-1")
                dealNetworkException()
            } else if (!recvPage.buffer.hasRemaining()) {
                // A page other than the expected next one closes the receiver and is not written.
                if (recvPage.pageLSN != slaveLSNContext.nextWritePage) {
                    ReplicationManager.logger.error("slave期待收到page:${slaveLSNContext.nextWritePage},却收到为page:${recvPage.pageLSN}")
                    dealClose()
                    return
                }
                delayTimeStat?.setBegin(slaveLSNContext.nextWritePage)
                redoFile!!.writePage(recvPage)
                recvPage.buffer.clear()
                // Checked before nextWritePage advances, so equality means the page just written
                // is the master's last one.
                if (lastPage == slaveLSNContext.nextWritePage) {
                    sendMasterCloseAck(lastPage)
                    createThreadToSwitch()
                }
                // After page P is written, next becomes the LSN after P, so the ack below carries
                // prePageLSN(next), which is P.
                slaveLSNContext.nextWritePage = LSNUtil.nextPageLSN(slaveLSNContext.nextWritePage)
                sendRedoAck()
            }
        } catch (e: Exception) {
            ReplicationManager.logger.error("读取数据指令发生错误。", e)
            dealNetworkException()
        }
    }

    private fun sendControlConnect() {
        signalSendBuffer.clear()
        // 1 length + 1 type + 1 server id + 16 configMd5 + 4 web port.
        val len: Byte = 23
        signalSendBuffer.put(len)
        signalSendBuffer.put(SignalType.CONTROL_CONNECT.code)
        signalSendBuffer.put(conf._node.serverID.toByte())
        signalSendBuffer.put(context.configMd5)
        signalSendBuffer.putInt(context.webPort)
        writeBuffer(controlChannel, signalSendBuffer)
    }

    @Synchronized
    private fun sendDataConnect() {
        signalSendBuffer.clear()
        // One length byte, one type byte and one server id byte.
        val len: Byte = 3
        signalSendBuffer.put(len)
        signalSendBuffer.put(SignalType.DATA_CONNECT.code)
        signalSendBuffer.put(conf._node.serverID.toByte())
        writeBuffer(dataChannel, signalSendBuffer)
    }

    @Synchronized
    private fun sendStartStream() {
        signalSendBuffer.clear()
        // One length byte, one type byte and an 8-byte LSN.
        val len: Byte = 10
        signalSendBuffer.put(len)
        signalSendBuffer.put(SignalType.START_STREAM.code)
        signalSendBuffer.putLong(slaveLSNContext.nextWritePage)
        writeBuffer(controlChannel, signalSendBuffer)
    }

    @Synchronized
    private fun sendEndStream() {
        signalSendBuffer.clear()
        val len: Byte = 10
        signalSendBuffer.put(len)
        signalSendBuffer.put(SignalType.END_STREAM.code)
        // The LSN field is zero but still sent, so the length stays 10.
        signalSendBuffer.putLong(0L)
        writeBuffer(controlChannel, signalSendBuffer)
    }

    @Synchronized
    private fun sendRedoAck() {
        signalSendBuffer.clear()
        val len: Byte = 10
        signalSendBuffer.put(len)
        signalSendBuffer.put(SignalType.REDO_ACK.code)
        // Acknowledges the last page written, the one before nextWritePage.
        signalSendBuffer.putLong(LSNUtil.prePageLSN(slaveLSNContext.nextWritePage))
        writeBuffer(controlChannel, signalSendBuffer)
    }

    @Synchronized
    private fun sendSwitchToMaster() {
        signalSendBuffer.clear()
        val len: Byte = 3
        signalSendBuffer.put(len)
        signalSendBuffer.put(SignalType.SWITCH_TO_MASTER.code)
        signalSendBuffer.put(conf._node.serverID.toByte())
        writeBuffer(controlChannel, signalSendBuffer)
    }

    @Synchronized
    private fun sendMasterCloseAck(lastPage: Long) {
        signalSendBuffer.clear()
        val len: Byte = 10
        signalSendBuffer.put(len)
        signalSendBuffer.put(SignalType.MASTER_CLOSE_ACK.code)
        signalSendBuffer.putLong(lastPage)
        writeBuffer(controlChannel, signalSendBuffer)
    }

    override fun start() {
        try {
            // A closed channel cannot reconnect, so a fresh one replaces it.
            if (!controlChannel.isOpen) {
                controlChannel = SocketChannel.open()
            }
            // Both channels are connected in blocking mode to the same address; the first signal
            // each one sends tells the peer which is which.
            controlChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))
            if (!dataChannel.isOpen) {
                dataChannel = SocketChannel.open()
            }
            dataChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))
            redoFile = WritedRedoFile(conf._node.redoPath, slaveLSNContext, conf._node.redoKeepSegments)
        } catch (ex: Exception) {
            close()
            ReplicationManager.logger.error(Res.format(Res.RedoReceiverException_1, conf._slave.host, conf._slave.port), ex)
            throw Res.getRuntimeException(Res.RedoReceiverException_1, conf._slave.host, conf._slave.port)
        }
        // Non-blocking mode is required before a channel can be registered with a selector.
        controlChannel.configureBlocking(false)
        dataChannel.configureBlocking(false)
        controlChannelKey = controlChannel.register(selector, SelectionKey.OP_READ)
        dataChannelKey = dataChannel.register(selector, SelectionKey.OP_READ)
        // The handshake starts on the caller's thread; its reply is handled by run.
        sendControlConnect()
        isRunning = true
        // The keep-alive clock starts at connect, so the first timeout counts from here.
        lastKeepAliveTime = System.nanoTime()
        super.start()
    }

    override fun close() {
        dealClose()
        // Waits for run to leave its loop, which closes the channels. They and the selector are
        // closed here too, for a start that failed or a run that has ended.
        join()
        redoFile?.close()
        controlChannel.close()
        dataChannel.close()
        selector.close()
    }

    private fun checkVip() {
        if (ReplicationManager.isVipHost()) {
            // The compare-and-set from Slave to Transfering lets only one pass send
            // SWITCH_TO_MASTER.
            if (ReplicationManager.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Transfering)) {
                sendSwitchToMaster()
            }
        }
    }

    private fun createThreadToSwitch() {
        // A switch thread starts only while status is Transfering, and at most once.
        if (ReplicationManager.status == ReplicationStatus.Transfering
                && isSwitching.compareAndSet(false, true)) {
            ReplicationManager.switchThread = thread(
                    name = "SlaveToMaster",
                    block = { ReplicationManager.switchToMaster() }
            )
        }
    }

    private fun ByteBuffer.hasCompleteSignal(): Boolean {
        // With a length byte of 10 at position and 7 bytes remaining, this is false until more
        // bytes arrive.
        if (this.remaining() == 0) {
            return false
        } else if (this.remaining() < this[this.position()]) {
            return false
        }
        return true
    }

    private fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer) {
        // Flip exposes what was put; the loop repeats because a non-blocking write may send only
        // part of it.
        buffer.flip()
        while (buffer.hasRemaining()) {
            try {
                channel.write(buffer)
            } catch (e: Exception) {
                e.printStackTrace()
                ReplicationManager.logger.error("写socket发生错误。", e)
                dealNetworkException()
                return
            }
        }
    }
}
