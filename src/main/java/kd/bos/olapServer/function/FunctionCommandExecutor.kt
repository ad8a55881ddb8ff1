package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

/**
 * Runs the named function with the command's parameters. A function that needs a cube fails
 * without one.
 */
class FunctionCommandExecutor(private val info: FunctionCommandInfo, private val olap: OlapWorkspace, private val cube: CubeWorkspace?) {
    fun execute(): ImmutablePropertyBag {
        val executor = olap.functions.getExecutor(info.name)
        if (executor.define.requireCube && cube == null) throw Res.getRuntimeException(Res.CubeException_1)
        return ImmutablePropertyBag(HashMap(executor.execute(olap, cube, info.parameters)))
    }
}
