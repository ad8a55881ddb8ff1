package kd.bos.olapServer.common

// Lower case: these are the JSON "action" values.
enum class CommandTypes {
    create,
    alter,
    drop,
    repair
}
