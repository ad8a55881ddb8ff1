/*
 * Defines the built-in server functions that report on the workspace and its cubes. Each executor
 * extends FunctionExecutorBase, which builds its FunctionDefine from the constructor arguments and
 * supplies JSON encoding and a required-parameter check. execute receives the workspace, the
 * session cube, which may be null, and string parameters, and returns names mapped to text, with
 * lists and objects encoded as JSON strings. Executors whose define sets requireCube dereference
 * cube with !!, relying on FunctionCommandExecutor to refuse the call when there is no cube.
 */
package kd.bos.olapServer.function

import java.io.File
import kd.bos.olapServer.metadata.GroupAndMultiRule
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/**
 * A server function. The result maps names to text; complex values are JSON.
 */
interface IFunctionExecutor {
    val define: FunctionDefine
    fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String>
}

abstract class FunctionExecutorBase(name: String, description: String, requireCube: Boolean,
                                    vararg parameters: FunctionParameter) : IFunctionExecutor {
    /**
     * The vararg parameters become a list in declaration order.
     */
    override val define = FunctionDefine(name, description, parameters.toList(), requireCube)

    protected fun json(value: Any?): String = JsonHelper.mapper.writeValueAsString(value)

    /**
     * Missing and empty values both fail with CommonException_2 naming the parameter.
     */
    protected fun Map<String, String>.required(name: String): String =
        this[name]?.takeIf { it.isNotEmpty() } ?: throw Res.getRuntimeException(Res.CommonException_2, name)
}

/** The cube's agg-shield rules. */
class AggShieldRuleFunctionExecutor : FunctionExecutorBase("AggShieldRule", Res.AggShieldRuleFunctionExecutorDescription, true) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val rules = cube!!.metadata.aggShieldRules.map { r ->
            val map = LinkedHashMap<String, Any>()
            map["name"] = r.name
            // Only GroupAndMultiRule entries carry pastPeriods; other rules give just their name.
            if (r is GroupAndMultiRule) map["pastPeriods"] = r.pastPeriods
            map
        }
        return mapOf("rules" to json(rules))
    }
}

/** The number of cubes. */
class CubeCountFunctionExecutor : FunctionExecutorBase("CubeCount", Res.CubeCountFunctionExecutorDescription, false) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> =
        mapOf("count" to olap.metadata.cubes.count.toString())
}

/**
 * size walks the cube's directory under rootPath and sums the lengths of its files, so each call
 * scans the directory tree.
 */
private fun structureOf(olap: OlapWorkspace, cube: CubeWorkspace): Map<String, Any> {
    val metadata = cube.metadata
    return linkedMapOf(
        "name" to metadata.name,
        "rowCount" to cube.rowCount,
        "size" to File(olap.rootPath, metadata.name).walk().filter { it.isFile }.sumOf { it.length() },
        "dimensions" to metadata.dimensions.map { linkedMapOf("name" to it.name, "memberCount" to it.members.count) },
        "measures" to metadata.measures.map { linkedMapOf("name" to it.name, "dataType" to it.dataType.name) })
}

/** Dimensions, measures, member counts and rows of the cube. */
class CubeStructureFunctionExecutor : FunctionExecutorBase("CubeStructure", Res.CubeStructureFunctionExecutorDescription, true) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> =
        mapOf("structure" to json(structureOf(olap, cube!!)))
}

/** The structure of every cube. */
class DBStructureFunctionExecutor : FunctionExecutorBase("DBStructure", Res.DBStructureFunctionExecutorDescription, false) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        // One entry per cube, keyed by cube name, each opening that cube's workspace and holding
        // its structure as JSON.
        for (entry in olap.metadata.cubes) result[entry.name] = json(structureOf(olap, olap.getCubeWorkspace(entry.name)))
        return result
    }
}

/** The open health reports. */
class HealthReportFunctionExecutor : FunctionExecutorBase("HealthReport", Res.HealthReportFunctionExecutorDescription, false) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (r in olap.healthReports)
            // Keyed by report id; level is written by its enum name.
            result[r.id] = json(linkedMapOf("cubeName" to r.cubeName, "message" to r.message, "level" to r.level.name))
        return result
    }
}

/** Names of the dimensions, the measures, or one dimension's members. */
class MetadataNamesFunctionExecutor : FunctionExecutorBase("MetadataNames", Res.MetadataNamesFunctionExecutorDescription, true,
        FunctionParameter(TYPE, Res.MetadataNamesFunctionExecutorParam_1), FunctionParameter(DIMENSION, Res.MetadataNamesFunctionExecutorParam_2)) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val metadata = cube!!.metadata
        // The type is matched ignoring case and defaults to dimension names; type=Member with
        // dimension=Account lists Account's member names, and an unknown type fails naming the
        // type parameter.
        val names = when (parameters[TYPE]?.lowercase()) {
            null, "dimension" -> metadata.dimensions.map { it.name }
            "measure" -> metadata.measures.map { it.name }
            "member" -> metadata.dimensions[parameters.required(DIMENSION)].members.map { it.name }
            else -> throw Res.getRuntimeException(Res.CommonException_2, TYPE)
        }
        return mapOf("names" to json(names))
    }

    private companion object {
        const val TYPE = "type"
        const val DIMENSION = "dimension"
    }
}

/** The cube's partition items. */
class PartitionFunctionExecutor : FunctionExecutorBase("Partition", Res.PartitionFunctionExecutorDescription, true) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val partition = cube!!.metadata.partition
        // A cube without partition items is an error, not an empty result.
        if (partition.items.isEmpty()) throw Res.getRuntimeException(Res.PartitionFunctionExecutorException_1, cube.metadata.name)
        return mapOf("dimensions" to json(partition.dimensions.map { it.name }), "items" to json(partition.items.map { it.key }))
    }
}

/** One property of the cube. */
class PropertyFunctionExecutor : FunctionExecutorBase("Property", Res.PropertyFunctionExecutorDescription, true,
        FunctionParameter(NAME, Res.PropertyFunctionExecutorParam_1)) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val name = parameters.required(NAME)
        // The property name is matched ignoring case, but the result key keeps the caller's
        // spelling; an unknown property gives an empty map, not an error.
        val value = cube!!.metadata.properties.entries.firstOrNull { it.key.equals(name, true) }?.value
        return if (value == null) mapOf() else mapOf(name to value)
    }

    private companion object {
        const val NAME = "name"
    }
}

/** The factors of a dynamic-calc member. */
class FactorFunctionExecutor : FunctionExecutorBase("Factor", Res.FactorFunctionExecutorDescription, true,
        FunctionParameter(MEMBER, Res.FactorFunctionExecutorParam_1)) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        // Only absence is checked here; an empty value goes on to the member search.
        val memberName = parameters[MEMBER] ?: throw Res.getRuntimeException(Res.FactorFunctionExecutorException_1, MEMBER)
        // Dimensions are searched in order and the first one holding the member name decides; a
        // member there without factors is an error and the later dimensions are not searched.
        for (d in cube!!.metadata.dimensions) {
            val m = d.members.tryGet(memberName) ?: continue
            val factors = m.original.factors ?: throw Res.getRuntimeException(Res.FactorFunctionExecutorException_2, memberName)
            return mapOf("dimension" to d.name, "factors" to json(factors.map { mapOf("member" to it.factor.name, "operator" to it.operator.name) }))
        }
        throw Res.getRuntimeException(Res.FactorFunctionExecutorException_1, memberName)
    }

    private companion object {
        const val MEMBER = "member"
    }
}

/** The dynamic-calc members of each dimension. */
class DynamicInfoFunctionExecutor : FunctionExecutorBase("DynamicInfo", Res.DynamicInfoFunctionExecutorDescription, true) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (d in cube!!.metadata.dimensions) {
            // Dimensions with no dynamic-calc members are left out of the result.
            val names = d.members.filter { it.storageType.isDynamicCalc }.map { it.name }
            if (names.isNotEmpty()) result[d.name] = json(names)
        }
        return result
    }
}

/** The stack of every live thread. */
class ThreadTracesFunctionExecutor : FunctionExecutorBase("ThreadTraces", Res.ThreadTracesFunctionExecutor_Description, false) {
    override fun execute(olap: OlapWorkspace, cube: CubeWorkspace?, parameters: Map<String, String>): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        // The key joins thread name and id, as in main#1, so threads sharing a name stay distinct;
        // frames are joined one per line.
        for ((t, stack) in Thread.getAllStackTraces())
            result["${t.name}#${t.id}"] = stack.joinToString("\n") { it.toString() }
        return result
    }
}
