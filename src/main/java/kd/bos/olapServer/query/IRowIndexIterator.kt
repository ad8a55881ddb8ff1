package kd.bos.olapServer.query

// The row index, within its partition, that a query reader stands on.
interface IRowIndexIterator {
    val current: Int
}
