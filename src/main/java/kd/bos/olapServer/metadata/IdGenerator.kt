package kd.bos.olapServer.metadata

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Paths
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder

/**
 * Hands out cube ids, +1 each time, kept in "<root>/id.generator". It never hands out an id at or
 * below one that index.json already lists, so the result is the same on master and replica.
 */
class IdGenerator(private val rootPath: String) {
    private val file = File(Paths.get(rootPath, FILE_NAME).toString())

    @Synchronized
    fun assignNextId(): Int {
        val stored = if (file.exists()) file.readText().trim().toIntOrNull() ?: 0 else 0
        val listed = OlapMetadataBuilder.readFrom(rootPath).cubes.maxOfOrNull { it.id } ?: 0
        val id = maxOf(stored, listed) + 1
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(0)
            raf.write(id.toString().toByteArray())
            raf.fd.sync()
        }
        return id
    }

    companion object {
        const val FILE_NAME = "id.generator"
    }
}
