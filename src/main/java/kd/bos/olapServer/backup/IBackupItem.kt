package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import SevenZip.Compression.LZMA.Encoder
import java.io.Closeable
import java.io.DataOutputStream
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * A part of a cube backup: fixed by init (snapshot tasks go to parallelTasks), checked, then
 * written as manifest entries and LZMA streams.
 */
interface IBackupItem : Closeable {
    val fileCount: Int
    fun init(parallelTasks: MutableList<() -> Unit>)
    fun check(context: SelectorContext)
    fun writeManifest(stream: DataOutputStream)
    fun writeContent(encoder: Encoder, stream: DataOutputStream)
}

interface IRecoveryItem {
    fun recovery(decoder: Decoder)
}
