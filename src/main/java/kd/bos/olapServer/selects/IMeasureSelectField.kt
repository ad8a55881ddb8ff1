package kd.bos.olapServer.selects

// current is the measure value of the current row (null or undefined when empty).
interface IMeasureSelectField : ISelectField {
    val current: Any?
}
