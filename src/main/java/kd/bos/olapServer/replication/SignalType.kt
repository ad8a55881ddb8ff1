/*
 * One-byte signal codes, with a lookup from a received byte that throws on any unknown code.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.tools.Res

enum class SignalType(val code: Byte) {
    CONTROL_CONNECT(1), DATA_CONNECT(2), START_STREAM(3), END_STREAM(4), REDO_ACK(5), SWITCH_TO_MASTER(6),
    MASTER_CLOSE_ACK(7), AGREE(8), DISAGREE(9), KEEP_ALIVE(10), MASTER_CLOSE(11);

    companion object {
        fun byteToSignalType(code: Byte): SignalType =
            values().firstOrNull { it.code == code } ?: throw Res.getRuntimeException(Res.SignalTypeException_1, code)
    }
}
