/*
 * Persists the LSN range a redo replay must cover. save writes start, end and a CRC32 of both as
 * three big-endian longs to a .tmp sibling, then moves it over the target. readControlConfig reads
 * the three longs back and returns the pair only when the stored checksum matches the recomputed
 * one.
 */
package kd.bos.olapServer.replication

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.CRC32
import kd.bos.olapServer.tools.Res

/**
 * lsn.control: recovery start and end LSN plus a CRC32 of both; written to a temp file and renamed.
 */
class ControlConfig(val recoveryStartLSN: Long, val recoveryEndLSN: Long) {

    private fun checksum(): Long {
        val crc = CRC32()
        crc.update(java.nio.ByteBuffer.allocate(16).putLong(recoveryStartLSN).putLong(recoveryEndLSN).array())
        return crc.value
    }

    fun save(fileName: String) {
        val file = File(fileName)
        val temp = File(file.absolutePath + ".tmp")
        DataOutputStream(temp.outputStream()).use {
            it.writeLong(recoveryStartLSN)
            it.writeLong(recoveryEndLSN)
            it.writeLong(checksum())
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        fun readControlConfig(fileName: String): ControlConfig {
            DataInputStream(File(fileName).inputStream()).use {
                val result = try {
                    val config = ControlConfig(it.readLong(), it.readLong())
                    if (it.readLong() == config.checksum()) config else null
                } catch (e: java.io.IOException) {
                    null
                }
                // A short file (EOFException is an IOException) and a checksum mismatch both end
                // in the same runtime exception naming the file. A missing file fails earlier, in
                // inputStream(), outside the try, so its exception is not replaced.
                return result ?: throw Res.getRuntimeException(Res.ControlConfigException_1, fileName)
            }
        }
    }
}
