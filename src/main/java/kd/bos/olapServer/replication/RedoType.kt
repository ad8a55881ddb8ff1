package kd.bos.olapServer.replication

import kd.bos.olapServer.tools.Res

enum class RedoType(val code: Int) {
    METADATA(0), INSERT(1), UPDATE(2), CubeRecover(3);

    companion object {
        fun fromCode(code: Int): RedoType =
            values().firstOrNull { it.code == code } ?: throw Res.getRuntimeException(Res.RedoTypeException_1, code)
    }
}

/**
 * 14-byte record head: short (length | type << 13), int cubeId, long tid. length is the body size.
 */
class RedoRecordHead(val type: RedoType, val length: Int, val cubeId: Int, val tid: Long) {
    constructor(head: Short, cubeId: Int, tid: Long) :
            this(RedoType.fromCode((head.toInt() ushr 13) and 7), head.toInt() and 0x1FFF, cubeId, tid)
}

/**
 * Measure head: bit 15 decodeType (an encoded int follows), bits 11-14 index, bits 0-10 length.
 */
class RedoRecordMeasureHead(value: Short) {
    val decodeType: Boolean = (value.toInt() and 0x8000) != 0
    val index: Int = (value.toInt() ushr 11) and 0xF
    val length: Int = value.toInt() and 0x7FF
}
