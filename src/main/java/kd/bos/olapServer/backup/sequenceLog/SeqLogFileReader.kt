/*
 * Reads a sequence log line by line, always holding the next line in advance so hasNext only
 * checks it for null. next throws once no line is left, while readLine returns null instead. skip
 * moves forward to the first entry whose id reaches a given version.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.BufferedReader
import java.io.InputStream

import kd.bos.olapServer.tools.Res

class SeqLogFileReader(input: InputStream) : ISeqLogReader {

    private val _reader: BufferedReader = input.bufferedReader()
    private var _line: String? = _reader.readLine()

    override fun hasNext(): Boolean = _line != null

    override fun next(): String {
        val result = _line
        if (result != null)
            _line = _reader.readLine()
        return result ?: throw Res.getRuntimeException(Res.CommonException_9)
    }

    /**
     * 跳至指定的版本位置
     * @param version 版本号
     * @throws IOException 失败
     */
    fun skip(version: Long) {
        var line = this._line
        val reader = this._reader
        while (line != null) {
            // Lines without '#' are not entries and are passed over. If no entry reaches the
            // version, the reader ends up exhausted.
            if (line.contains('#') && SeqLogSetting.parseLogId(line) >= version)
                break
            line = reader.readLine()
        }
        this._line = line
    }

    fun readLine(): String? {
        val result = _line
        if (result != null)
            _line = _reader.readLine()
        return result
    }

    override fun close() {
        _reader.close()
    }
}
