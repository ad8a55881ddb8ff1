package kd.bos.olapServer.metadata

/**
 * What a metadata command changes; the names are the JSON values of "metadataType".
 */
enum class MetadataTypes {
    Cube,
    Dimension,
    Measure,
    Member,
    AggShieldRule
}
