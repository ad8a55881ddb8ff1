/*
 * Filesystem helpers on java.io.File for creating, probing, deleting and moving directories,
 * writing text, counting numbered files and reserving temporary directories. getTempPath pairs a
 * locked timestamp formatter with the synchronized createTempDir and retries numbered names until
 * mkdir succeeds. deleteDir and moveDir recurse depth first through subdirectories.
 */
package kd.bos.olapServer.tools

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

object FileTools {

    /**
     * SimpleDateFormat keeps mutable state, so getTempPath formats under a lock on this instance.
     */
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS")
    fun createFile(filePath: String, isfile: Boolean): Boolean {
        val f = File(filePath)
        return if (isfile) f.createNewFile() else f.mkdirs()
    }

    fun isExist(filePath: String): Boolean {
        val f = File(filePath)
        return f.exists()
    }

    fun autoMakeDir(path: String) {
        val f = File(path)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    /**
     * Children go first; if any child fails, this directory is kept and false is returned.
     */
    fun deleteDir(dir: File): Boolean {
        var result = true
        if (dir.isDirectory) {
            val children = dir.list()
            val len = children.size
            for (i in 0 until len) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    result = false
                }
            }
        }
        return if (result) dir.delete() else false
    }

    internal fun getTempPath(rootPath: String): String {
        // The timestamp goes to milliseconds, so callers in the same millisecond collide and fall
        // through to numbered suffixes.
        val dirName = "##tmp" + synchronized(dateFormat) { dateFormat.format(Date()) }
        var tmpDir = Paths.get(rootPath, dirName)
        var i = 0
        while (true) {
            val result = tmpDir.toString()
            if (createTempDir(result))
                return result
            // Tries "##tmp"+timestamp, then the same name plus 1, 2, and so on; after 10000
            // failures it returns a UUID-named path that this method does not create.
            tmpDir = Paths.get(rootPath, dirName + (++i).toString())
            if (i >= 10000) {
                return Paths.get(rootPath, "##tmp" + UUID.randomUUID().toString()).toString()
            }
        }
    }

    @Synchronized
    private fun createTempDir(tmpDir: String): Boolean {
        try {
            val file = File(tmpDir)
            if (!file.exists()) {
                return file.mkdir()
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    internal fun getContainerCount(path: String, pre: String, suffix: String): Int {
        //检查查重路径下pre.xxxx和pre1.xxx...的数量
        require(pre.isNotEmpty() && suffix.isNotEmpty())

        // With pre "cube" and suffix "dat" it checks cube.dat, cube1.dat, cube2.dat and stops at
        // the first missing one, so three existing files give 3, and a missing cube.dat gives 0.
        var count = 0
        var file = Paths.get(path, pre + '.' + suffix).toFile()
        while (file.exists() && file.isFile) {
            ++count
            file = Paths.get(path, pre + count.toString() + '.' + suffix).toFile()
        }
        return count
    }

    fun writeToFile(contents: String, url: String): Boolean {
        try {
            // FileWriter overwrites any existing file; an IOException is rethrown as a runtime
            // exception, so the method returns true or throws.
            FileWriter(url).use {
                it.write(contents)
                it.flush()
            }
            return true
        } catch (e: IOException) {
            throw Res.getRuntimeException(Res.FileToolsException_1, e, e.message)
        }
    }


    /**
     * Files are moved by renameTo; names in doNotMoveFileSet are matched by bare name at every
     * depth and left in place, and rename failures are silent unless isThrowException is set.
     */
    fun moveDir(sourceDir: File, targetDir: File, doNotMoveFileSet: Set<String>, isThrowException: Boolean = false) {
        require(sourceDir.exists() && sourceDir.isDirectory)
        require(!(targetDir.exists() && !targetDir.isDirectory))
        if (!targetDir.exists()) {
            targetDir.mkdir()
        }
        sourceDir.listFiles()?.forEach { file ->
            val targetFile = File(Paths.get(targetDir.absolutePath, file.name).toString())
            if (file.isFile) {
                if (!doNotMoveFileSet.contains(file.name)) {
                    if (!file.renameTo(targetFile)) {
                        if (isThrowException) {
                            throw Res.getRuntimeException(Res.FileToolsException_2, file.name)
                        }
                    }
                }
            } else {
                moveDir(
                    sourceDir = file,
                    targetDir = targetFile,
                    doNotMoveFileSet = doNotMoveFileSet,
                    isThrowException = isThrowException
                )
            }
        }
        // The source is removed only if it ended up empty, so directories holding skipped or
        // unmoved files remain.
        if (sourceDir.listFiles()?.isEmpty() == true && !sourceDir.delete()) {
            if (isThrowException) {
                throw Res.getRuntimeException(Res.FileToolsException_3, sourceDir.name)
            }
        }
    }

}
