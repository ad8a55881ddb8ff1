package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Up to 65536 elements of one width, stored in buffer from offset.
 */
abstract class RunLengthSegment(val buffer: IByteBuffer, val offset: Long, val adapter: DynamicIntAdapter) {
    abstract val count: Int

    // Where the next segment starts.
    abstract val nextSegmentOffset: Long

    abstract operator fun get(index: Int): Int

    /**
     * Appends value and returns the segment to use from now on.
     */
    abstract fun add(value: Int): RunLengthSegment

    /**
     * The same elements re-encoded in place with the (wider) width of adapter.
     */
    abstract fun clone(adapter: DynamicIntAdapter): RunLengthSegment

    abstract fun force()
}

/**
 * count raw elements back to back.
 */
class RunLengthArraySegment(buffer: IByteBuffer, offset: Long, adapter: DynamicIntAdapter, count: Int) : RunLengthSegment(buffer, offset, adapter) {
    override var count: Int = count
        private set

    override val nextSegmentOffset: Long
        get() = offset + count.toLong() * adapter.elementByteSize

    override fun get(index: Int): Int {
        require(index in 0 until count)
        return adapter.get(buffer, offset + index.toLong() * adapter.elementByteSize)
    }

    /**
     * A full segment turns into a RunLengthRunSegment when that form is smaller.
     */
    override fun add(value: Int): RunLengthSegment {
        adapter.set(buffer, nextSegmentOffset, value)
        count++
        if (count < 65536) return this
        val values = IntArray(count) { get(it) }
        var runs = 1
        for (i in 1 until count) if (values[i] != values[i - 1]) runs++
        if (RunLengthRunSegment.size(runs, adapter) >= count.toLong() * adapter.elementByteSize) return this
        return RunLengthRunSegment.write(buffer, offset, adapter, values)
    }

    override fun clone(adapter: DynamicIntAdapter): RunLengthSegment {
        val oldSize = this.adapter.elementByteSize
        val newSize = adapter.elementByteSize
        require(newSize >= oldSize)
        // From the end down, so no element is overwritten before it is read.
        for (i in count - 1 downTo 0) {
            adapter.set(buffer, offset + i.toLong() * newSize, this.adapter.get(buffer, offset + i.toLong() * oldSize))
        }
        return RunLengthArraySegment(buffer, offset, adapter, count)
    }

    override fun force() {
    }
}

/**
 * An Int count of runs, then per run the index of its last element (2 bytes) and its value.
 */
class RunLengthRunSegment(buffer: IByteBuffer, offset: Long, adapter: DynamicIntAdapter, override val count: Int) : RunLengthSegment(buffer, offset, adapter) {

    companion object {
        fun size(runs: Int, adapter: DynamicIntAdapter): Long = 4L + runs.toLong() * (2 + adapter.elementByteSize)

        fun write(buffer: IByteBuffer, offset: Long, adapter: DynamicIntAdapter, values: IntArray): RunLengthRunSegment {
            val width = 2L + adapter.elementByteSize
            var runs = 0
            for (i in values.indices) {
                if (i + 1 == values.size || values[i + 1] != values[i]) {
                    val position = offset + 4 + runs * width
                    buffer.putShort(position, i.toShort())
                    adapter.set(buffer, position + 2, values[i])
                    runs++
                }
            }
            buffer.putInt(offset, runs)
            return RunLengthRunSegment(buffer, offset, adapter, values.size)
        }
    }

    private val runs = buffer.getInt(offset)
    private val width = 2L + adapter.elementByteSize

    override val nextSegmentOffset: Long
        get() = offset + size(runs, adapter)

    private fun lastIndex(run: Int) = buffer.getShort(offset + 4 + run * width).toInt() and 0xFFFF

    override fun get(index: Int): Int {
        require(index in 0 until count)
        var low = 0
        var high = runs - 1
        while (low < high) {
            val mid = (low + high) ushr 1
            if (lastIndex(mid) < index) low = mid + 1 else high = mid
        }
        return adapter.get(buffer, offset + 4 + low * width + 2)
    }

    override fun add(value: Int): RunLengthSegment = throw NotSupportedException()

    override fun clone(adapter: DynamicIntAdapter): RunLengthSegment = write(buffer, offset, adapter, IntArray(count) { get(it) })

    override fun force() {
    }
}
