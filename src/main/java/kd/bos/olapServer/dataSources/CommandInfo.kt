package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.OptBoolean

import kd.bos.olapServer.tools.JsonHelper

/**
 * Base of every command. The "type" property names the subclass, so the command log and replication
 * read commands back from toString(). A concrete subclass may also be read without "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", requireTypeIdForSubtypes = OptBoolean.FALSE)
@JsonSubTypes(
        JsonSubTypes.Type(value = SaveCommandInfo::class, name = "save"),
        JsonSubTypes.Type(value = SaveCommandInfoV1::class, name = "save.v1"),
        JsonSubTypes.Type(value = SaveCommandInfoV2::class, name = "save.v2"),
        JsonSubTypes.Type(value = SelectCommandInfo::class, name = "select"),
        JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing"),
        JsonSubTypes.Type(value = MetadataCommandInfo::class, name = "metadata"),
        JsonSubTypes.Type(value = FunctionCommandInfo::class, name = "function"),
        JsonSubTypes.Type(value = BackupCommandInfo::class, name = "backup"),
        JsonSubTypes.Type(value = RecoveryCommandInfo::class, name = "recovery"))
abstract class CommandInfo {
    override fun toString(): String = JsonHelper.mapper.writeValueAsString(this)
}
