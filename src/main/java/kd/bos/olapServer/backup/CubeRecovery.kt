/*
 * Restores a single cube from a backup stream into rootPath/cubeName while holding that cube's
 * lock, deleting any existing directory first. The stream is consumed strictly in order: a header
 * that sets fileVersion, a version long for formats 3 and 4, the item count and item headers, and
 * the LZMA decoder properties. After that, each recovery item runs inside a parallel task scope.
 * If the restore is cancelled, the partial directory is removed. On the normal path, the cube name
 * is written into the restored metadata and the cube is registered in the workspace, with a
 * replication record added when this node is master.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import java.nio.file.Paths
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.readByteArray
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * 恢复单个多维模型
 */
class CubeRecovery(
        private val olapWorkspace: OlapWorkspace,
        private val cubeName: String,
        private val rootPath: String,
        private val inputStream: DataInputStream
) {
    /**
     * The default of 1 is overwritten by validateHeader before any read that depends on the
     * version.
     */
    private var fileVersion = 1

    init {
        StringValidator.validate(cubeName)
    }

    /**
     * Kotlin runs initializers in declaration order, so cubeName has already been validated when
     * this path is built.
     */
    private val cubePath: String = Paths.get(rootPath, cubeName).toString()
    private val context = RecoveryContext(cubePath)

    fun recovery() {
        // The lock covers both the deletion of the old directory and the full restore, and use
        // releases it afterwards.
        olapWorkspace.lockManager.lock(cubeName).use {
            if (FileTools.isExist(cubePath)) {
                FileTools.deleteDir(File(cubePath))
                innerRecovery()
            } else {
                innerRecovery()
            }
        }
    }

    private fun innerRecovery() {
        validateHeader()
        // Formats 3 and 4 carry a stored version; older formats use 0, which is later passed to
        // updateVersion.
        val version = if (fileVersion == 3 || fileVersion == 4) inputStream.readLong() else 0L
        // On cancel, the context is closed and the partially written cube directory is deleted; on
        // completion, only the context is closed.
        CancellableToken.withCancellable({
            FileTools.createFile(cubePath, false)
            val fileList = readRecoveryList() // 文件列表
            val decoder = createDecoder()
            ParallelTaskManager.begin().use {
                val continueToken = CancellableToken.continueToken
                // Once the token stops allowing continuation, the remaining items are skipped.
                // waitTasks then blocks until the tasks already started have finished, before the
                // task scope closes.
                fileList.forEach {
                    if (continueToken.canContinue()) {
                        it.recovery(decoder)
                    }
                }
                context.waitTasks()
            }
        }, cancelAction = {
            context.close()
            if (FileTools.isExist(cubePath)) {
                FileTools.deleteDir(File(cubePath))
            }
        }, completedAction = {
            context.close()
        })

        renameCube()
        updateOlapMetadata(version)
    }

    private fun validateHeader() {
        // the backup file header is 23 bytes long
        val headerByte = ByteArray(23)
        val len = inputStream.readByteArray(headerByte)
        if (len != 23) {
            throw RuntimeException(Res.CubeRecoveryException_2)
        }
        val currentFileHeader = String(headerByte, Charsets.UTF_8)
        // The header text must match one of the four constants exactly; anything else is rejected.
        fileVersion = when (currentFileHeader) {
            BackupConstant.backupFileHeader_v1 -> 1
            BackupConstant.backupFileHeader_v2 -> 2
            BackupConstant.backupFileHeader_v3 -> 3
            BackupConstant.backupFileHeader_v4 -> 4
            else -> {
                throw RuntimeException(Res.CubeRecoveryException_2)
            }
        }
    }

    /**
     * Items are returned in the order their first entry appears in the stream.
     */
    private fun readRecoveryList(): ArrayList<IRecoveryItem> {
        val fileCount = inputStream.readInt()

        val fileList = ArrayList<IRecoveryItem>()
        val keysRecoveryMap = HashMap<String, KeysRecoveryV4>()
        var keyReader: KeysRecoveryV3? = null
        var keyReader4: KeysRecoveryV4? = null
        for (index in 0 until fileCount) {
            // Each entry starts with a one-byte tag. At end of stream read returns -1, which
            // reaches the else branch and throws.
            val ordinal = inputStream.read()
            when (ordinal) {
                0 -> // file
                    fileList.add(FileRecovery(inputStream, cubePath, fileVersion))
                1 -> { // key
                    // Below version 3, each key entry is its own item. Version 3 puts all key
                    // entries into one KeysRecoveryV3, created on the first key entry. Version 4
                    // groups entries by partition: key entries with partitions "", "p1", "p1",
                    // "p2" yield three items.
                    if (fileVersion < 3) {
                        fileList.add(KeysRecoveryV2(inputStream, cubePath, fileVersion))
                    } else if (fileVersion == 3) {
                        if (keyReader == null) {
                            keyReader = KeysRecoveryV3(context)
                            fileList.add(keyReader)
                        }

                        keyReader.addDimensionFile(KeyFileRecovery(inputStream, fileVersion))
                    } else {
                        val keyFile = KeyFileRecovery(inputStream, fileVersion)
                        val partitionName = keyFile.partitionName
                        if (partitionName.isEmpty()) {
                            if (keyReader4 == null) {
                                keyReader4 = KeysRecoveryV4(partitionName, context)
                                fileList.add(keyReader4)
                            }
                            keyReader4.addDimensionFile(keyFile)
                        } else {
                            // one key recovery per partition
                            val keyRecovery = keysRecoveryMap.getOrPut(partitionName) {
                                val result = KeysRecoveryV4(partitionName, context)
                                fileList.add(result)
                                return@getOrPut result
                            }
                            keyRecovery.addDimensionFile(keyFile)
                        }
                    }
                }
                2 -> { // meta
                    fileList.add(FileRecovery(inputStream, cubePath, fileVersion))
                }
                3 -> { // data
                    fileList.add(FileRecovery(inputStream, cubePath, fileVersion))
                }
                else -> {
                    throw Res.getRuntimeException(Res.CubeRecoveryException_3, ordinal)
                }
            }
        }
        return fileList
    }

    /**
     * 在完成恢复之后, 修改多维模型的元数据信息.
     */
    private fun updateOlapMetadata(version: Long) {
        // The restored cube's own stored properties are copied into the new CubeEntry.
        val propertyMap = HashMap<String, String>()
        IMetadataDatabase.readFrom(cubePath).createWriterContext().use {
            it.cubeBuilder.properties.forEach {
                propertyMap[it.name] = it.value
            }
        }

        var cubeId = 0
        // Assigning the id and saving the root metadata happen inside the same write section.
        olapWorkspace.lockManager.enterWrite {
            cubeId = olapWorkspace.assignNextId()
            val builder = OlapMetadataBuilder.readFrom(rootPath)
            val cubeEntry = CubeEntry(cubeId, cubeName, propertyMap)
            builder.cubes.add(cubeEntry)
            builder.save()
        }
        // local workspace
        olapWorkspace.updateMetadata(CommandTypes.create, cubeName)
        // version
        olapWorkspace.getCubeWorkspace(cubeName).transactionManager.updateVersion(version)
        // sync slaves
        if (ReplicationManager.enableMaster) {
            with(LocalRedo(ReplicationManager.master)) {
                addCubeRecoverRecord(version, cubeId, olapWorkspace.getCubeWorkspace(cubeName).md5)
                flushSyncSlaves()
            }
        }
    }

    private fun createDecoder(): Decoder {
        val decoder = Decoder()
        // LZMA streams begin with a five-byte properties block. The single decoder built here is
        // shared by every item.
        val propertiesSize = 5
        val properties = ByteArray(propertiesSize)
        if (inputStream.readByteArray(properties, 0, propertiesSize) != propertiesSize) {
            throw RuntimeException(Res.CubeRecoveryException_4)
        }
        if (!decoder.SetDecoderProperties(properties)) {
            throw RuntimeException(Res.CubeRecoveryException_5)
        }
        return decoder
    }

    private fun renameCube() {
        // An empty cubeName leaves the restored metadata untouched; otherwise the stored name is
        // overwritten with cubeName.
        if (cubeName.isNotEmpty()) {
            IMetadataDatabase.readFrom(cubePath).createWriterContext().use {
                it.cubeBuilder.name = cubeName
                it.save()
            }
        }
    }

}
