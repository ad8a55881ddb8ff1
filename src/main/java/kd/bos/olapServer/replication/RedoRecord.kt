/*
 * Decodes one redo record's body according to its head type: insert bodies hold a partition id,
 * dimension ints and then every measure; update bodies hold a partition id, a row index and then a
 * sparse measure list; metadata bodies hold a UTF-8 command that may end with a zero byte; recover
 * bodies are returned whole as md5 bytes. Each accessor checks the type with require, so a call on
 * the wrong type throws IllegalArgumentException.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding

data class RedoRecord(val head: RedoRecordHead, val body: ByteBuffer) {
    fun getPartitionId(): Int {
        require(head.type == RedoType.INSERT || head.type == RedoType.UPDATE)
        // The partition id is the first int, at offset 0, for both inserts and updates.
        return body.getInt(0)
    }

    fun getRowIndex(): Int {
        require(head.type == RedoType.UPDATE)
        return body.getInt(4)
    }

    //对行按列更新量度值
    fun getMeasures(row: InputRow) {
        require(head.type == RedoType.UPDATE)
        // Measures start at byte 8, after the partition id and row index; pos tracks the end of
        // the last consumed entry and must finish exactly at head.length.
        var pos = 8
        body.position(pos)
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            if (pos >= head.length) {//set others undefined
                row.setMeasureValue(i, undefined)
                continue
            }
            val measureHead = RedoRecordMeasureHead(body.getShort())
            // Entries are sparse and ordered by index: a mismatch means measure i was not changed,
            // so the short just read is given back by resetting to pos.
            if (measureHead.index != i) {//set undefined, rewind to pos
                row.setMeasureValue(i, undefined)
                body.position(pos)
                continue
            }
            // Each entry is a 2-byte head plus its length, for example a head with length 4 moves
            // pos from 8 to 14.
            pos += 2 + measureHead.length
            if (measureHead.decodeType) {
                val data = body.getInt()
                if (data == 0) {//null值
                    row.setMeasureValue(measureHead.index, null)
                } else {
                    row.setMeasureValue(measureHead.index, decoder.decode(data and 0x7FFFFFFF))
                }
            } else {
                val bs = ByteArray(measureHead.length)
                body.get(bs, 0, measureHead.length)
                row.setMeasureValue(measureHead.index, decoder.decode(bs, measureHead.length))
            }
        }
        require(pos == head.length)
    }

    //读取整行维度和量度值
    fun getRow(row: InputRow) {
        require(head.type == RedoType.INSERT)
        // Dimension values follow the 4-byte partition id, and one measure entry is then read for
        // each measure.
        body.position(4)
        for (i in 0 until row.keys.count) {
            row.setDimensionValue(i, body.getInt())
        }
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            val measureHead = RedoRecordMeasureHead(body.getShort())
            if (measureHead.decodeType) {
                val data = body.getInt()
                if (data == 0) {//null值
                    row.setMeasureValue(measureHead.index, null)
                } else {
                    row.setMeasureValue(measureHead.index, decoder.decode(data and 0x7FFFFFFF))
                }
            } else {
                val bs = ByteArray(measureHead.length)
                body.get(bs, 0, measureHead.length)
                row.setMeasureValue(measureHead.index, decoder.decode(bs, measureHead.length))
            }
        }
    }

    val isEofCommand: Boolean get() {
        require(head.type == RedoType.METADATA)
        return body.limit() >= head.length && body.get(head.length - 1).toInt() == 0//判断是否有结束符
    }

    /**
     * This record's UTF-8 bytes of the command, without the terminator.
     */
    val ddlBytes: ByteArray get() {
        require(head.type == RedoType.METADATA && body.capacity() >= head.length) { "解析DDL命令失败,${head.type}:${head.length},${body.capacity()}" }
        if (isEofCommand) {//判断是否有结束符
            // The zero terminator is dropped.
            return body.array().copyOf(head.length - 1)
        }
        //小于等于
        return if (body.capacity() == head.length) {
            body.array()
        } else {
            body.array().copyOf(head.length)
        }
    }

    val ddlCommand: String get() = String(ddlBytes, Charsets.UTF_8)

    val md5: ByteArray get() {
        require(head.type == RedoType.CubeRecover)
        return body.array()
    }
}
