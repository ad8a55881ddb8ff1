/*
 * Holds one worker's state for a run: a ComputingScope built on the first getScope call, and a
 * TempCube built on the first getTempCube call and returned again on every later call.
 */
package kd.bos.olapServer.computingEngine.thread

import kd.bos.olapServer.computingEngine.ComputingScope
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.computingEngine.multiDimensionAgg.TempCube
import kd.bos.olapServer.metadata.Measure

/**
 * Resources of one worker.
 */
class ComputingResourceContainer {
    private val _scope by lazy { ComputingScope() }

    var tempCube: TempCube? = null
        private set

    fun getScope(): IComputingScope = _scope

    fun getTempCube(m: Measure): TempCube {
        return tempCube ?: TempCube().also { tempCube = it }
    }
}
