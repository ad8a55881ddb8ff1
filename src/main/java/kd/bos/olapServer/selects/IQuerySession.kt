package kd.bos.olapServer.selects

import java.io.Closeable

// Holds the data read locks of one query until closed; several readers may be open at once.
interface IQuerySession : Closeable {
    fun createReader(): IQueryReader

    // Nanoseconds spent waiting for the read locks.
    fun getLockTime(): Long
}
