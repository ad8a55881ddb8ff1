/*
 * Keeps the server's function executors keyed by their upper-cased name, so every lookup ignores
 * case. createDefault builds a manager with the built-in executors registered. getExecutor and
 * getFunctionInfo throw for an unknown name rather than returning null. The LinkedHashMap keeps
 * insertion order, so getFunctionDefines lists definitions in the order the executors were
 * registered.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.tools.Res

/**
 * Registry of the server functions; names ignore case.
 */
class FunctionManager {
    private val executors = LinkedHashMap<String, IFunctionExecutor>()

    fun register(executor: IFunctionExecutor) {
        val key = executor.define.name.uppercase()
        // The duplicate check runs before the put, so the first executor under a name stays;
        // registering "count" after "COUNT" throws.
        if (executors.containsKey(key)) throw Res.getRuntimeException(Res.FuntionManagerException_2, executor.define.name)
        executors[key] = executor
    }

    fun getExecutor(name: String): IFunctionExecutor =
        executors[name.uppercase()] ?: throw Res.getRuntimeException(Res.FuntionManagerException_1, name)

    fun getFunctionInfo(name: String): FunctionInfo = getExecutor(name).define

    fun getFunctionDefines(): Iterable<FunctionDefine> = executors.values.map { it.define }

    companion object {
        fun createDefault(): FunctionManager {
            val manager = FunctionManager()
            for (e in arrayOf(AggShieldRuleFunctionExecutor(), CubeCountFunctionExecutor(), CubeStructureFunctionExecutor(),
                    DBStructureFunctionExecutor(), HealthReportFunctionExecutor(), MetadataNamesFunctionExecutor(),
                    PartitionFunctionExecutor(), PropertyFunctionExecutor(), FactorFunctionExecutor(),
                    DynamicInfoFunctionExecutor(), ThreadTracesFunctionExecutor()))
                manager.register(e)
            return manager
        }
    }
}
