package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey

/**
 * Maps a source key to its targets: every combination, over the axes, of the source's own member
 * and the targets it is a factor of, the source itself excluded. The operator is the product of
 * the signs. Combinations the agg-shield masker shields are skipped.
 */
class MultiDimensionAggDependencyMapper(unit: MultiDimensionAggComputingUnit, private val masker: AggShieldRuleMasker) {
    private val _dimIndexes: IntArray
    // per axis: source member position -> (target position, sign) pairs
    private val _targets: Array<HashMap<Int, IntArray>>

    init {
        val axes = unit.getAxes()
        _dimIndexes = IntArray(axes.size) { axes[it].dimension.position }
        _targets = Array(axes.size) { i ->
            val lists = HashMap<Int, ArrayList<Int>>()
            for (u in axes[i].getUnits()) {
                for (f in u.factors) {
                    val list = lists.getOrPut(f.factor.position) { ArrayList() }
                    list.add(u.target.position)
                    list.add(if (f.operator == AggOperators.PLUS) 1 else -1)
                }
            }
            HashMap<Int, IntArray>().apply { for ((k, v) in lists) put(k, v.toIntArray()) }
        }
    }

    fun createMapRowIteratorBuilder(): MapRowIteratorBuilder = MapRowIteratorBuilder()

    /** One per worker: its iterator is reused for every source key. */
    inner class MapRowIteratorBuilder {
        private val _iterator = MapRowIterator()

        fun createIterator(key: SimpleRowKey): MapRowIterator {
            _iterator.reset(key)
            return _iterator
        }
    }

    /** next() rewrites the key passed to createIterator in place to the next target. */
    inner class MapRowIterator {
        private lateinit var _key: IntArray
        private var _sourceKey = IntArray(0)
        private val _options = arrayOfNulls<IntArray>(_dimIndexes.size)
        private val _sources = IntArray(_dimIndexes.size)
        private val _counters = IntArray(_dimIndexes.size)
        private var _sign = 1

        internal fun reset(key: SimpleRowKey) {
            _key = key.getArray()
            _sourceKey = _key.copyOf()
            for (i in _dimIndexes.indices) {
                _sources[i] = _key[_dimIndexes[i]]
                _options[i] = _targets[i][_sources[i]]
                _counters[i] = 0
            }
        }

        // counter 0 is the source member itself, counter c > 0 the (c-1)th target pair; targets
        // the masker shields are skipped
        fun next(): Boolean {
            while (move()) {
                if (!masker.isMasked(_sourceKey, _key)) return true
            }
            return false
        }

        private fun move(): Boolean {
            var i = 0
            while (i < _counters.size) {
                _counters[i]++
                if (_counters[i] <= (_options[i]?.size ?: 0) / 2) break
                _counters[i] = 0
                i++
            }
            if (i == _counters.size) {
                for (d in _dimIndexes.indices) _key[_dimIndexes[d]] = _sources[d]
                return false
            }
            _sign = 1
            for (d in _dimIndexes.indices) {
                val c = _counters[d]
                if (c == 0) {
                    _key[_dimIndexes[d]] = _sources[d]
                } else {
                    val pairs = _options[d]!!
                    _key[_dimIndexes[d]] = pairs[2 * (c - 1)]
                    _sign *= pairs[2 * (c - 1) + 1]
                }
            }
            return true
        }

        fun getOperator(): AggOperators = if (_sign > 0) AggOperators.PLUS else AggOperators.SUBTRACT
    }
}
