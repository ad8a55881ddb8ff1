package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.KeyValueEntry

/**
 * Reads up to buffer.size rows from the source per batch, each filled into a buffer entry, and
 * hands the entries out one by one.
 */
class BatchResourceIterator<K, V>(private val source: IIterator<*>,
                                  private val buffer: Array<KeyValueEntry<K, V?>>,
                                  private val fill: (KeyValueEntry<K, V?>) -> Unit) : IReferenceIterator<KeyValueEntry<K, V>> {
    private var _size = 0
    private var _index = -1

    override fun next(): Boolean {
        if (_index + 1 < _size) {
            _index++
            return true
        }
        _size = 0
        while (_size < buffer.size && source.next()) {
            fill(buffer[_size])
            _size++
        }
        _index = if (_size > 0) 0 else -1
        return _size > 0
    }

    @Suppress("UNCHECKED_CAST")
    override val current: KeyValueEntry<K, V>
        get() = buffer[_index] as KeyValueEntry<K, V>
}
