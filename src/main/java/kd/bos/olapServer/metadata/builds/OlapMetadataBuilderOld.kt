/*
 * Reads the earliest index.json layout, where cubes is a plain list of names, and is also the type
 * Jackson uses when no type field is present. It cannot be saved, so readFrom upgrades it at once.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer.common.NotSupportedException

open class OlapMetadataBuilderOld @JsonCreator constructor(
    @JacksonInject("path")
    private val path: String
) : OlapMetadataBuilder(path) {
    override val cubes: MutableList<CubeEntry> = ArrayList()

    /**
     * Ids come from list position starting at 1, so ["a","b"] gives a → 1 and b → 2, appended
     * after any existing entries.
     */
    @JsonSetter("cubes")
    fun setCubesForJson(value: ArrayList<String>) {
        value.forEachIndexed { index, item ->
            this.cubes.add(CubeEntry(index + 1, item))
        }
    }

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderOld not support save method.")
    }
}
