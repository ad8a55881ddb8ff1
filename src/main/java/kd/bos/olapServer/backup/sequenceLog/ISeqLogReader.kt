package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable

/**
 * Reads log lines in order, from a file, a pack or a chain of them.
 */
interface ISeqLogReader : Iterator<String>, Closeable
