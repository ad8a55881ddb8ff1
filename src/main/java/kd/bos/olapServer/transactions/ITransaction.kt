/*
 * Declares a transaction's lifecycle states, its numeric version, and the commit and rollback
 * operations.
 */
package kd.bos.olapServer.transactions

enum class TransactionState {
    Active,
    Committed,
    RolledBack
}

class TransactionVersion(val id: Long) {
    override fun toString(): String = id.toString()
}

interface ITransaction {
    val state: TransactionState
    val version: TransactionVersion

    fun commit()

    fun rollback()
}
