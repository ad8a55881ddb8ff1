package kd.bos.olapServer.selects

import java.io.Closeable

import kd.bos.olapServer.collections.IIterator

// Row cursor: next() moves to the next matching row, whose cells the select fields read.
interface IQueryReader : IIterator<IQueryReader>, Closeable {
    fun getSelectFields(): SelectFieldCollection
}
