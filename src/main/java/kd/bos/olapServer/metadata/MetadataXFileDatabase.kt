/*
 * Keeps a cube's metadata builders in metadata.x. Each writer context opens a session on the file
 * and builds a CubeBuilder from its root object, and save writes that root back through the same
 * session.
 */
package kd.bos.olapServer.metadata

import java.io.File
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.IMetadataWriterContext
import kd.bos.olapServer.tools.Res

/**
 * IMetadataDatabase on an XObject file, "<cube folder>/metadata.x". The file is read when a
 * context opens and written on save, so no handle stays open.
 */
class MetadataXFileDatabase(path: String) : IMetadataDatabase {
    private val file = File(path, FILE_NAME)

    override fun createWriterContext(): IMetadataWriterContext {
        try {
            // Any failure opening the file is rethrown with the file's path.
            return WriterContext(XObjectSession(XObjectStorage(file)))
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, ex, file.path)
        }
    }

    override fun close() {}

    private class WriterContext(private val session: XObjectSession) : IMetadataWriterContext {
        private val root = session.getRoot()
        /**
         * Edits made through cubeBuilder reach the file only when save writes this same root.
         */
        override val cubeBuilder: CubeBuilder = CubeBuilder(root)

        override fun save() {
            session.save(root)
        }

        override fun close() {}
    }

    companion object {
        const val FILE_NAME = "metadata.x"
    }
}
