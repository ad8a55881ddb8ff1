/*
 * Walks the redo records packed in a page: the first hasNext skips the page head and limits
 * reading to the page length, and next decodes a record head then copies its body.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.tools.Res

class ReadedRedoPage : RedoPage(), Iterator<RedoRecord> {
    override fun hasNext(): Boolean {
        // Position 0 marks a page not yet read; later calls keep the current position.
        if (buffer.position() == 0) {
            buffer.position(headSize)//跳过页头
            buffer.limit(len)
        }
        return buffer.hasRemaining()
    }

    override fun next(): RedoRecord {
        checkValidPage()
        val head = RedoRecordHead(buffer.getShort(), buffer.getInt(), buffer.getLong())
        val body = ByteBuffer.allocate(head.length)
        buffer.get(body.array(), 0, head.length)
        return RedoRecord(head, body)
    }

    private fun checkValidPage() {
        if (version > 0) {
            throw Res.getRuntimeException(Res.ReadedRedoPageException_1, version)
        }
    }
}
