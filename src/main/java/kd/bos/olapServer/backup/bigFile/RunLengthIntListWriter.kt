package kd.bos.olapServer.backup.bigFile

import java.io.Closeable
import java.io.Flushable
import java.io.InputStream
import java.io.OutputStream

/**
 * Writes an int sequence as (value, run length) pairs of 7-bit varints, low bits first. A pending
 * run is written on flush, so two adjacent pairs may hold the same value. RunLengthIntListReader
 * reads it back.
 */
class RunLengthIntListWriter(private val out: OutputStream) : Closeable, Flushable {
    private var value = 0
    private var run = 0

    fun write(value: Int) {
        if (run > 0 && (value != this.value || run == Int.MAX_VALUE)) writeRun()
        this.value = value
        run++
    }

    private fun writeRun() {
        writeVarint(value)
        writeVarint(run)
        run = 0
    }

    private fun writeVarint(v: Int) {
        var x = v
        while (x and 0x7F.inv() != 0) {
            out.write((x and 0x7F) or 0x80)
            x = x ushr 7
        }
        out.write(x)
    }

    override fun flush() {
        if (run > 0) writeRun()
        out.flush()
    }

    override fun close() {
        flush()
        out.close()
    }
}

/**
 * Reads what RunLengthIntListWriter wrote, value by value, until the end of input.
 */
class RunLengthIntListReader(private val input: InputStream) : IntIterator(), Closeable {
    private var value = 0
    private var run = 0

    override fun hasNext(): Boolean {
        while (run == 0) {
            val first = input.read()
            if (first < 0) return false
            value = readVarint(first)
            run = readVarint(input.read())
        }
        return true
    }

    override fun nextInt(): Int {
        if (!hasNext()) throw NoSuchElementException()
        run--
        return value
    }

    private fun readVarint(first: Int): Int {
        var b = first
        var result = 0
        var shift = 0
        while (true) {
            if (b < 0) throw java.io.EOFException()
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            b = input.read()
        }
    }

    override fun close() {
        input.close()
    }
}
