package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel

/**
 * A memory-mapped file. No channel stays open: mappings outlive it. Released buffers are left to
 * the GC to unmap, because readers and clones may still hold them.
 */
class ByteBufferResource(private val fileName: String, isReadonly: Boolean) : IByteBufferResource {

    override val IsReadonly: Boolean = isReadonly

    // Cached when writable: only this object's mappings grow the file then.
    private var _length = -1L

    override val length: Long
        get() {
            if (_length < 0 || IsReadonly) _length = File(fileName).length()
            return _length
        }

    private fun <T> withChannel(action: (FileChannel) -> T): T {
        if (!IsReadonly) File(fileName).absoluteFile.parentFile?.mkdirs()
        return RandomAccessFile(fileName, if (IsReadonly) "r" else "rw").use { action(it.channel) }
    }

    private val mode: FileChannel.MapMode
        get() = if (IsReadonly) FileChannel.MapMode.READ_ONLY else FileChannel.MapMode.READ_WRITE

    override fun open(headSize: Long, fileType: String, init: (IByteBuffer) -> Unit, check: (IByteBuffer) -> Unit): IByteBuffer {
        val isNew = length == 0L
        val buffer = map(0, headSize)
        if (isNew && !IsReadonly) {
            init(buffer)
            buffer.force()
        } else {
            check(buffer)
        }
        return buffer
    }

    override fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        return map(position, maxOf(minSize, 0L))
    }

    private fun map(position: Long, size: Long): IByteBuffer {
        val buffer = withChannel { MappedByteBuffers.map(it, mode, position, size) }
        if (!IsReadonly) _length = maxOf(length, position + size)
        return buffer
    }

    override fun releaseBuffer(head: IByteBuffer?, content: IByteBuffer?) {
    }

    override fun toString(): String = fileName
}
