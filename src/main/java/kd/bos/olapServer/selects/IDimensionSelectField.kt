package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension

// current is the position of the current row's member.
interface IDimensionSelectField : ISelectField {
    val dimension: Dimension
    val current: Int
}
