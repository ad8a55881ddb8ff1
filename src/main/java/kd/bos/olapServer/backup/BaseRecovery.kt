/*
 * Restores one backup entry. The constructor reads the entry header from the stream: a content
 * length whose width depends on the file version, then a path length and a UTF-8 path. decode then
 * LZMA-decodes the entry body from the same stream into a given file.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import kd.bos.olapServer.common.readByteArray
import kd.bos.olapServer.tools.Res

/**
 * The constructor reads from inputStream right away, so the stream must be positioned at the start
 * of this entry's header.
 */
abstract class BaseRecovery(protected val inputStream: DataInputStream, fileVersion: Int) {

    protected val contentLength: Long
    protected val pathLength: Int
    protected val relativePath: String

    init {
        // Version 1 stores the length as an int widened to Long. Versions 2 to 4 store an 8-byte
        // long, and any other version throws.
        contentLength = when (fileVersion) {
            1 -> {
                // version 1 stores a leading int that is skipped before the length
                inputStream.readInt()
                inputStream.readInt().toLong()
            }
            2, 3, 4 -> inputStream.readLong()
            else -> throw Res.getRuntimeException(Res.CubeRecoveryException_6, fileVersion)
        }
        pathLength = inputStream.readInt()
        // A negative length is rejected before any buffer is sized from it.
        if (pathLength < 0) {
            throw RuntimeException("$pathLength")
        }

        val bytes = readPathBytes(pathLength)
        val len = bytes.size
        // readPathBytes stops early when a read returns zero or less, so a truncated stream yields
        // fewer bytes; this check turns that into an error.
        if (len != pathLength) {
            throw RuntimeException("$len != $pathLength")
        }
        relativePath = String(bytes, Charsets.UTF_8)
    }

    private fun readPathBytes(length: Int): ByteArray {
        // The buffer is capped at 8192 bytes so a large declared length is not allocated up front;
        // a length of 20000 is read as 8192, 8192 and 3616. A length of 0 skips the loop and gives
        // an empty path.
        val chunkSize = minOf(length, 8192)
        val out = ByteArrayOutputStream(chunkSize)
        val buffer = ByteArray(chunkSize)
        var remaining = length
        while (remaining > 0) {
            val n = inputStream.readByteArray(buffer, 0, minOf(remaining, buffer.size))
            if (n <= 0) {
                break
            }
            out.write(buffer, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    /**
     * The entry's path with '/' separators.
     */
    val path: String get() = relativePath.replace('\\', '/')

    fun decode(decoder: Decoder, file: File) = writeToFile(decoder, file)

    protected fun writeToFile(decoder: Decoder, file: File) {
        // use closes the file stream even when decoding throws.
        BufferedOutputStream(FileOutputStream(file)).use {
            // contentLength is passed as the number of decoded bytes to produce; a false result
            // from Code becomes an exception.
            if (!decoder.Code(inputStream, it, contentLength)) {
                throw RuntimeException(Res.CommonException_1)
            }
            it.flush()
        }
    }

}
