/*
 * Collects target rows and aggregation results produced by many workers, then cuts them into
 * batches of 4096 that workers claim one at a time. TargetRowList keeps one TargetRow per key in a
 * concurrent map, and its flush turns the map into MutableLinkedListFactorRow sub-lists backed by
 * the pool. AggResultList gathers results through per-worker Writers that buffer locally and merge
 * under the list's lock, summing equal keys. SharedComputingResourceContainer hands sub-lists out
 * through atomic poll indexes; polls read the sub-lists built by the latest flush, and
 * resetPollIndex rewinds both indexes.
 */
package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.storages.tempStorages.AggResult
import kd.bos.olapServer.storages.tempStorages.MutableLinkedListFactorRow
import kd.olap.fel.common.OperateUtils

/**
 * One target cell of a unit: its factor slots and main-cube row index (-2: unknown).
 */
class TargetRow(val key: SimpleRowKey, val calcUnitId: Int, val factors: Array<Any?>, val mainCubeRowIndex: Long)

/**
 * The target rows of the lambda and aggregation units (one per target key), handed out as
 * sub-lists after flush.
 */
class TargetRowList(private val pool: ByteBufferResourcePool) {
    private val _rows = ConcurrentHashMap<SimpleRowKey, TargetRow>()
    internal val subLists = ArrayList<MutableLinkedListFactorRow>()

    /** The row of the key (copied when added), its factor slots undefined at first. */
    fun getOrAdd(key: SimpleRowKey, calcUnitId: Int, factorCount: Int): TargetRow =
        _rows[key] ?: _rows.computeIfAbsent(key.copy()) { k ->
            TargetRow(k, calcUnitId, arrayOfNulls<Any?>(factorCount).apply { fill(undefined) }, -2)
        }

    fun flush() {
        // Old sub-lists are closed before they are dropped; each flush rebuilds all sub-lists from
        // the whole map.
        subLists.forEach { it.close() }
        subLists.clear()
        // Batches follow the map's iteration order; for example 10,000 rows give sub-lists of
        // 4096, 4096 and 1808.
        _rows.values.chunked(BatchSize).forEach { rows ->
            subLists.add(MutableLinkedListFactorRow(pool).apply { rows.forEach { add(it.key, it.calcUnitId, it.factors, it.mainCubeRowIndex) } })
        }
    }

    private companion object {
        const val BatchSize = 4096
    }
}

/**
 * Aggregation results of all workers; equal target keys are summed.
 */
class AggResultList {
    private val _values = HashMap<SimpleRowKey, AggResult>()
    internal val subLists = ArrayList<AggResultSubList>()

    inner class Writer {
        private val _buffer = ArrayList<AggResult>()

        fun add(result: AggResult) {
            _buffer.add(result)
            // At 4096 buffered results the writer merges early, which bounds its buffer; results
            // still buffered reach the list only when flush is called.
            if (_buffer.size >= BatchSize) flush()
        }

        fun flush() {
            // Locks the outer list so writers on different threads merge one at a time; the buffer
            // belongs to this writer alone and is cleared outside the lock.
            synchronized(this@AggResultList) {
                for (r in _buffer) {
                    val old = _values[r.key]
                    // For an equal key the values are summed with OperateUtils.add, with 0L if
                    // that returns null, and the first non-negative main-cube index is kept; 5 at
                    // index -1 then 3 at index 7 gives 8 at index 7.
                    _values[r.key] = if (old == null) r else AggResult(
                        OperateUtils.add(old.measureValue, r.measureValue) ?: 0L, old.key,
                        if (old.targetKeyIndexAtMainCube >= 0) old.targetKeyIndexAtMainCube else r.targetKeyIndexAtMainCube)
                }
            }
            _buffer.clear()
        }
    }

    fun createWriter(): Writer = Writer()

    /** Splits the summed results into sub-lists for polling. */
    @Synchronized
    fun flush() {
        // Sub-lists are rebuilt from the merged map; the poll index is not reset here.
        subLists.clear()
        _values.values.chunked(BatchSize).forEach { subLists.add(AggResultSubList(it)) }
    }

    private companion object {
        const val BatchSize = 4096
    }
}

class AggResultSubList(private val items: List<AggResult>) {
    fun iterator(): IComputingResultIterator = object : IComputingResultIterator {
        private var _index = -1

        // The cursor starts before the first item, so next must be called before reading; it
        // returns false once past the end.
        override fun next(): Boolean = ++_index < items.size

        override val mainCubeRowIndex: Long
            get() = items[_index].targetKeyIndexAtMainCube

        override val targetValue: Any?
            get() = items[_index].measureValue

        override val targetKey: IDimensionKeys
            get() = items[_index].key
    }
}

/**
 * Resources shared by the workers of one run; lists are polled by atomic index.
 */
class SharedComputingResourceContainer(ctx: ComputingContext, private val pool: ByteBufferResourcePool) : Closeable {
    private val _targetPollIndex = AtomicInteger()
    private val _aggPollIndex = AtomicInteger()

    val targetList: TargetRowList by lazy { TargetRowList(pool) }

    val aggResultList: AggResultList by lazy { AggResultList() }

    /**
     * getAndIncrement gives each caller a distinct index, so each sub-list goes to one caller;
     * null is returned once the index passes the end.
     */
    fun pollSubTargetList(): MutableLinkedListFactorRow? = targetList.subLists.getOrNull(_targetPollIndex.getAndIncrement())

    fun flushAggResultList() {
        aggResultList.flush()
    }

    fun pollSubAggTargetList(): AggResultSubList? = aggResultList.subLists.getOrNull(_aggPollIndex.getAndIncrement())

    /**
     * Needed before polling newly flushed lists, otherwise polls continue from where the previous
     * pass stopped.
     */
    fun resetPollIndex() {
        _targetPollIndex.set(0)
        _aggPollIndex.set(0)
    }

    fun createComputingResource(): ComputingResourceContainer = ComputingResourceContainer()

    override fun close() {
        // Only the target sub-lists are closed; the aggregation sub-lists are plain lists of
        // AggResult.
        targetList.subLists.forEach { it.close() }
    }
}
