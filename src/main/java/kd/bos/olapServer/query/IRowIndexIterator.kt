package kd.bos.olapServer.query

// Row indexes of one partition that match a query, ascending.
interface IRowIndexIterator {
    val current: Int

    fun next(): Boolean
}
