package kd.bos.olapServer.computingEngine

/**
 * Units of one kind (simple or complex), by their ids in the container.
 */
class UnitDependencyCollection(val container: UnitDependencyMapperContainer, val unitIds: IntArray) {
    val count: Int
        get() = unitIds.size
}

/**
 * Indexes the non-multi-aggregation units (id = calcUnitId). A simple unit maps one factor row
 * to one target; a complex one has a factor fixing a dimension its target leaves free, so one
 * factor row fans out to several targets.
 */
class UnitDependencyMapperContainer(private val units: List<IComputingUnit>) {
    val count: Int
        get() = units.size

    val simpleUnits: UnitDependencyCollection
    val complexUnits: UnitDependencyCollection

    fun indexOf(unit: IComputingUnit): Int = units.indexOfFirst { it === unit }

    operator fun get(id: Int): IComputingUnit = units[id]

    init {
        val simple = ArrayList<Int>()
        val complex = ArrayList<Int>()
        for ((id, unit) in units.withIndex()) {
            if (unit.computeMode == ComputeMode.Full) continue
            if (unit is ExpressionComputingUnit && isComplex(unit)) complex.add(id) else simple.add(id)
        }
        simpleUnits = UnitDependencyCollection(this, simple.toIntArray())
        complexUnits = UnitDependencyCollection(this, complex.toIntArray())
    }

    private fun isComplex(unit: ExpressionComputingUnit): Boolean {
        val target = unit.getTarget()
        return unit.factors.any { f -> (0 until f.count).any { f[it] > -1 && target[it] == -1 } }
    }
}
