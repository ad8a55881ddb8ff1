package kd.bos.olapServer.function

/**
 * One parameter of a server function.
 */
class FunctionParameter(val name: String, val description: String)

/**
 * Public description of a server function: name, description, parameters and whether it needs a
 * cube (the session's cube).
 */
class FunctionDefine(val name: String, val description: String, val parameters: List<FunctionParameter>, val requireCube: Boolean)

/**
 * What a client is told about one function: its define.
 */
typealias FunctionInfo = FunctionDefine
