package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

/**
 * How a factor adds to its dynamic-calc member.
 */
enum class AggOperators {
    PLUS,
    SUBTRACT;

    companion object {
        fun parse(text: String): AggOperators = when (text.trim()) {
            "+", "PLUS" -> PLUS
            "-", "SUBTRACT" -> SUBTRACT
            else -> throw Res.getRuntimeException(Res.AggOperatorsException_1, text)
        }
    }
}

/**
 * A child of a dynamic-calc member and its operator.
 */
class AggFactor(val factor: Member, val operator: AggOperators = AggOperators.PLUS)
