package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder

/**
 * Immutable snapshot of index.json: the cube list. It is replaced whole on every change.
 */
class OlapMetadata(cubes: Array<CubeEntry>) {
    val cubes: CubeEntryCollection = CubeEntryCollection(cubes.toList())

    companion object {
        fun ReadFrom(rootPath: String): OlapMetadata = OlapMetadataBuilder.readFrom(rootPath).build()
    }
}
