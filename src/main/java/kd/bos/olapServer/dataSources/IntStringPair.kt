package kd.bos.olapServer.dataSources

// The "12:Name" cell of a V3 body: number 12 is defined as Name for its column.
data class IntStringPair(val number: Int, val value: String)
