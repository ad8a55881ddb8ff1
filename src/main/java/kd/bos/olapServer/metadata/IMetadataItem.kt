/*
 * Gives every metadata item the name its collections look it up by.
 */
package kd.bos.olapServer.metadata

interface IMetadataItem {
    val name: String
}
