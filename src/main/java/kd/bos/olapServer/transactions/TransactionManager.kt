/*
 * Serializes transactions on a fair semaphore with one permit: beginTransaction takes the permit,
 * and commit or rollback of the returned transaction releases it. Commit writes the new id to a
 * temp file, moves it atomically over transaction.id, and then publishes the id in
 * lastCommittedTransactionId.
 */
package kd.bos.olapServer.transactions

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Semaphore
import kd.bos.olapServer.tools.Res

/**
 * Transaction ids of one cube. They only grow and the last committed one is kept in
 * <cubePath>/transaction.id. One transaction is active at a time (begin waits); its id is last + 1.
 */
class TransactionManager(cubePath: String) {
    private val file = File(cubePath, FILE_NAME)
    private val active = Semaphore(1, true)

    /**
     * The file holds the id as 8 big-endian bytes; a missing file means id 0, so the first
     * transaction gets 1.
     */
    @Volatile
    var lastCommittedTransactionId: Long = if (file.exists()) ByteBuffer.wrap(file.readBytes()).long else 0L
        private set

    fun beginTransaction(): ITransaction {
        active.acquire()
        return Transaction(TransactionVersion(lastCommittedTransactionId + 1))
    }

    /**
     * Sets the last committed id, e.g. after a restore.
     */
    @Synchronized
    fun updateVersion(version: Long) {
        // Saves before setting the field, so a failed write leaves the in-memory id unchanged.
        save(version)
        lastCommittedTransactionId = version
    }

    private fun save(version: Long) {
        val temp = File(file.parentFile, "$FILE_NAME.tmp")
        temp.writeBytes(ByteBuffer.allocate(8).putLong(version).array())
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private inner class Transaction(override val version: TransactionVersion) : ITransaction {
        @Volatile
        override var state = TransactionState.Active
            private set

        override fun commit() {
            end()
            try {
                updateVersion(version.id)
                state = TransactionState.Committed
            } catch (ex: Exception) {
                // A failed save marks the transaction rolled back, and finally still releases the
                // permit, so the next begin does not block forever.
                state = TransactionState.RolledBack
                throw ex
            } finally {
                active.release()
            }
        }

        override fun rollback() {
            end()
            state = TransactionState.RolledBack
            active.release()
        }

        private fun end() {
            // A second commit or rollback throws here, before release, so one transaction never
            // releases the permit twice.
            if (state != TransactionState.Active) throw Res.getRuntimeException(Res.TransactionManagerException_1, version.id, state)
        }
    }

    private companion object {
        const val FILE_NAME = "transaction.id"
    }
}
