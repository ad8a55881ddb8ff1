package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream

/**
 * Rebuilds a partition's dimension keys, in row order, from its run-length key columns (v4).
 */
class KeysRecoveryV4(private val partitionName: String, private val context: RecoveryContext) : IRecoveryItem {
    private val files = ArrayList<KeyFileRecovery>()

    fun addDimensionFile(file: KeyFileRecovery) {
        files.add(file)
    }

    override fun recovery(decoder: Decoder) {
        TODO("cube backup")
    }
}

/**
 * The v3 form of KeysRecoveryV4: one set of key columns, no partitions.
 */
class KeysRecoveryV3(private val context: RecoveryContext) : IRecoveryItem {
    private val files = ArrayList<KeyFileRecovery>()

    fun addDimensionFile(file: KeyFileRecovery) {
        files.add(file)
    }

    override fun recovery(decoder: Decoder) {
        TODO("cube backup")
    }
}

/**
 * A v1/v2 keys entry: one legacy key column.
 */
class KeysRecoveryV2(inputStream: DataInputStream, private val cubePath: String, fileVersion: Int) :
    BaseRecovery(inputStream, fileVersion), IRecoveryItem {
    override fun recovery(decoder: Decoder) {
        TODO("cube backup")
    }
}
