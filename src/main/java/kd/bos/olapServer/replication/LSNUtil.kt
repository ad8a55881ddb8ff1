package kd.bos.olapServer.replication

/**
 * A redo file holds one 16 MiB segment (2048 pages) and is named after its start LSN.
 */
object LSNUtil {
    const val pageSize = 8192L
    const val fileSize = 1L shl 24

    fun nextPageLSN(lsn: Long): Long = lsn + pageSize

    fun prePageLSN(lsn: Long): Long = lsn - pageSize

    fun getPageStartPosition(lsn: Long): Long = lsn and (fileSize - 1)

    fun fileLSN(lsn: Long): Long = lsn - getPageStartPosition(lsn)

    /**
     * Start LSN of the segment keep segments before lsn's, or -1 if there is none.
     */
    fun prevFileLSN(lsn: Long, keep: Int): Long {
        val result = fileLSN(lsn) - keep.toLong() * fileSize
        return if (result < 0) -1L else result
    }

    fun getFileName(fileLsn: Long): String =
        String.format("%02X_%04X_%04X%s", fileLsn ushr 32, (fileLsn ushr 16) and 0xFFFF, fileLsn and 0xFFFF, RedoFile.Extension)

    /**
     * LSN of the end of a redo file whose name (no extension) gives its start and whose length is size.
     */
    fun getLsnByFileName(name: String, size: Long): Long = name.replace("_", "").toLong(16) + size
}
