package kd.bos.olapServer.metadata

/**
 * Value type of a measure; the names are the JSON values.
 */
enum class OlapDataTypes {
    decimal,
    int32,
    string,
    `object`
}
