package kd.bos.olapServer.storages

import java.io.Closeable
import kd.bos.olapServer.metadata.MetadataXFileDatabase
import kd.bos.olapServer.metadata.builds.CubeBuilder

/**
 * The metadata store of one cube folder (created if missing). Changes go through a writer context.
 */
interface IMetadataDatabase : Closeable {
    fun createWriterContext(): IMetadataWriterContext

    companion object {
        fun readFrom(path: String): IMetadataDatabase = MetadataXFileDatabase(path)
    }
}

/**
 * An editing session over the cube's builders; save() writes them to the store.
 */
interface IMetadataWriterContext : Closeable {
    val cubeBuilder: CubeBuilder
    fun save()
}
