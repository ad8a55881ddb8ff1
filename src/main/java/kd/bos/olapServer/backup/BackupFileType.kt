package kd.bos.olapServer.backup

/**
 * The ordinal is written in the backup manifest.
 */
enum class BackupFileType {
    File, Keys, Metadata, Data
}
