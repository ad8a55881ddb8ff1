package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File

/**
 * A plain file of the backup, written back to cubePath/relativePath.
 */
class FileRecovery(inputStream: DataInputStream, private val cubePath: String, fileVersion: Int) :
    BaseRecovery(inputStream, fileVersion), IRecoveryItem {
    override fun recovery(decoder: Decoder) {
        val file = File(cubePath, path)
        file.parentFile?.mkdirs()
        writeToFile(decoder, file)
    }
}

/**
 * A keys column "<partitionKey>/<dim>.keys"; partitionName is "" for the main workspace.
 */
class KeyFileRecovery(inputStream: DataInputStream, fileVersion: Int) : BaseRecovery(inputStream, fileVersion) {
    val partitionName: String = File(path).parent ?: ""
}
