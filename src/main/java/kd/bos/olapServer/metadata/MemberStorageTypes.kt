package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.Res

/**
 * How a member's values exist: stored in rows, or computed from its factors.
 */
enum class MemberStorageTypes(val isStored: Boolean, val isDynamicCalc: Boolean) {
    Stored(true, false),
    DynamicCalc(false, true);

    companion object {
        fun parse(name: String): MemberStorageTypes =
            values().firstOrNull { it.name.equals(name, true) } ?: throw Res.getRuntimeException(Res.MemberStorageTypesException_1, name)
    }
}
