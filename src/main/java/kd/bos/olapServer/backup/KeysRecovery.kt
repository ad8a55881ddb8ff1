package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Paths
import kd.bos.olapServer.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinSingleDimensionList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.MemberBitmap
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * Rebuilds a partition's dimension keys, in row order, from its run-length key columns (v4).
 */
open class KeysRecoveryV4(private val partitionName: String, private val context: RecoveryContext) : IRecoveryItem {
    private val files = ArrayList<KeyFileRecovery>()

    fun addDimensionFile(file: KeyFileRecovery) {
        files.add(file)
    }

    override fun recovery(decoder: Decoder) {
        // The columns sit back to back in the stream, so all are decoded here in order.
        val workspacePath = Paths.get(context.cubePath, partitionName).toString()
        val rowCounts = SelectorContext()
        File(workspacePath, "measures").listFiles { _, name -> name.endsWith(".values") }
            ?.forEach { rowCounts.checkRowCount(FileBackup.valuesCount(it.path), it.path) }
        files.forEach { rebuildKeys(it, decoder, context.cube, workspacePath, rowCounts) }
    }
}

/**
 * Decodes one run-length key column and writes its rows into the member bitmaps of workspacePath.
 */
internal fun rebuildKeys(file: BaseRecovery, decoder: Decoder, cube: Cube, workspacePath: String, rowCounts: SelectorContext) {
    val dimension = cube.dimensions[File(file.path).name.removeSuffix(".keys")]
    val temp = File.createTempFile("keys_", ".tmp")
    try {
        file.decode(decoder, temp)
        MinSingleDimensionList(dimension, 0) { d, m ->
            MemberBitmap(Paths.get(workspacePath, "keys", d.name, "${m.position}.bitmap").toString())
        }.use { keys ->
            RunLengthIntListReader(BufferedInputStream(FileInputStream(temp))).use { reader ->
                while (reader.hasNext()) keys.add(reader.nextInt())
            }
            keys.force()
            rowCounts.checkRowCount(keys.count, file.path)
        }
    } finally {
        temp.delete()
    }
}

/**
 * The v3 form of KeysRecoveryV4: one set of key columns, no partitions.
 */
class KeysRecoveryV3(context: RecoveryContext) : KeysRecoveryV4("", context)

/**
 * A v1/v2 keys entry: one legacy key column.
 */
class KeysRecoveryV2(inputStream: DataInputStream, private val cubePath: String, fileVersion: Int) :
    BaseRecovery(inputStream, fileVersion), IRecoveryItem {
    override fun recovery(decoder: Decoder) {
        val cube = IMetadataDatabase.readFrom(cubePath).createWriterContext().use { it.cubeBuilder.build() }
        rebuildKeys(this, decoder, cube, cubePath, SelectorContext())
    }
}
