/*
 * Finds the row of a dimension key in a stored key list through an in-memory open-addressing
 * table. The table is filled lazily: the first getKeyIndex or add hashes every stored row. After
 * that, add appends the key to the list and inserts its row. Each slot holds row + 1, and its hash
 * is cached alongside it. Probing therefore compares hashes before asking the list to compare the
 * whole key.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.metadata.Cube

/**
 * Hash index from a key to its row in the stored key list. The table lives in memory and is
 * rebuilt from the stored keys on first use; keys are compared through the list.
 */
class DimensionKeysIndexMap(private val cube: Cube, private val keys: MinDimensionKeysList) : IMutableIndexMap<IDimensionKeys> {
    /**
     * Row + 1 per slot, 0 when free. Open addressing with linear probing, at most half full.
     */
    private var _slots = IntArray(0)
    private var _hashes = IntArray(0)
    /**
     * Set once every stored row has been inserted; rows after that go in through add.
     */
    private var _built = false

    override val count: Int
        get() = keys.count

    private fun hash(key: IDimensionKeys): Int {
        val h = cube.getKeyHashcode(IntArray(key.count) { key[it] })
        // Folds the high bits into the low ones, because the slot index uses only hash and mask.
        return h xor (h ushr 16)
    }

    /**
     * Synchronized so that two first callers do not both fill the table; only the build is
     * guarded.
     */
    @Synchronized
    private fun ensureBuilt() {
        if (!_built) {
            resize(keys.count)
            for (row in 0 until keys.count) {
                insert(row, hash(keys[row]))
            }
            _built = true
        }
    }

    private fun resize(rowCount: Int) {
        var capacity = 16
        // The capacity is the smallest power of two, at least 16, that reaches twice the rows plus
        // two. For example, 20 rows need 42 slots and get 64. A power of two lets hash and mask
        // stand in for a modulo.
        while (capacity < rowCount * 2 + 2) capacity = capacity shl 1
        val oldSlots = _slots
        val oldHashes = _hashes
        _slots = IntArray(capacity)
        _hashes = IntArray(capacity)
        // Old entries are reinserted with their cached hashes, so no stored key is read again.
        for (i in oldSlots.indices) {
            if (oldSlots[i] != 0) insert(oldSlots[i] - 1, oldHashes[i])
        }
    }

    private fun insert(row: Int, hash: Int) {
        val mask = _slots.size - 1
        var i = hash and mask
        // A free slot is always found because the table is kept at most about half full.
        while (_slots[i] != 0) i = (i + 1) and mask
        _slots[i] = row + 1
        _hashes[i] = hash
    }

    override fun getKeyIndex(key: IDimensionKeys): Int {
        ensureBuilt()
        val h = hash(key)
        val mask = _slots.size - 1
        var i = h and mask
        while (true) {
            val slot = _slots[i]
            // A free slot ends the probe, which means the key was never inserted.
            if (slot == 0) return -1
            // A key whose length differs from the cube's dimension count never matches.
            if (_hashes[i] == h && key.count == cube.dimensions.count && keys.isValueAtIndex(slot - 1, key)) return slot - 1
            i = (i + 1) and mask
        }
    }

    override fun add(key: IDimensionKeys): Int {
        ensureBuilt()
        val row = keys.add(key)
        // The table grows before inserting when the new row would pass half of it. With 16 slots,
        // row 7 gives 8 * 2 + 2 = 18 > 16, so the table resizes to 32.
        if ((row + 1) * 2 + 2 > _slots.size) resize(row + 1)
        insert(row, hash(key))
        return row
    }

    override fun getKey(index: Int): IDimensionKeys {
        return keys[index]
    }

    override fun force() {
        keys.force()
    }

    override fun close() {
        keys.close()
    }
}
