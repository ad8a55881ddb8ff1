/*
 * Deletes the wrapped file on close, so a use block cleans it up.
 */
package kd.bos.olapServer.backup

import java.io.File

class SafeFile(val file: File) : AutoCloseable {

    override fun close() {
        file.delete()
    }

}
