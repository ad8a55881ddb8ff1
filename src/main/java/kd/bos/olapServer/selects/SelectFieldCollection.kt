package kd.bos.olapServer.selects

// The fields of a reader in select order: dimensions, then measures.
class SelectFieldCollection(private val fields: Array<ISelectField>) {
    val count: Int
        get() = fields.size

    operator fun get(index: Int): ISelectField = fields[index]

    operator fun get(name: String): ISelectField = fields.first { it.name.equals(name, true) }
}
