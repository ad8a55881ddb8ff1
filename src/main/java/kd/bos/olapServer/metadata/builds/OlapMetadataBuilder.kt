/*
 * Loads the cube catalogue stored in a root folder's index.json, lets callers look up, remove or
 * re-property cubes, and turns the result into an OlapMetadata. Jackson picks the concrete builder
 * from the JSON "type" field and falls back to the oldest layout when that field is absent. The
 * root path is injected rather than read from the file. readFrom converts old and V2 catalogues
 * into V3, which rewrites index.json, so later loads go straight to V3. With no index.json it
 * starts an empty V3 catalogue.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues
import java.io.File
import java.nio.file.Paths
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
    // 默认的结构匹配
    defaultImpl = OlapMetadataBuilderOld::class
)
@JsonSubTypes(
    JsonSubTypes.Type(value = OlapMetadataBuilderOld::class, name = "olap_metadata_old"),
    JsonSubTypes.Type(value = OlapMetadataBuilderV2::class, name = "olap_metadata.v2"),
    JsonSubTypes.Type(value = OlapMetadataBuilderV3::class, name = "olap_metadata.v3")
)
abstract class OlapMetadataBuilder(
    @JacksonInject("path")
    private val path: String
) {
    companion object {
        fun readFrom(rootPath: String): OlapMetadataBuilder {
            val indexFilePath = Paths.get(rootPath, "index.json").toString()
            if (FileTools.isExist(indexFilePath)) {
                val inject = InjectableValues.Std().addValue("path", rootPath)
                // The "path" value injected here fills every @JacksonInject("path") constructor
                // parameter, so each builder knows its folder without the JSON containing it.
                val builder = JsonHelper.mapper.reader(OlapMetadataBuilder::class.java).with(inject)
                    .readValue<OlapMetadataBuilder>(File(indexFilePath))
                // Upgrading saves the new V3 catalogue as a side effect of loading.
                return when (builder) {
                    is OlapMetadataBuilderOld,
                    is OlapMetadataBuilderV2 -> {
                        builder.upgrade()
                    }
                    else -> builder
                }
            }

            return OlapMetadataBuilderV3(rootPath)
        }
    }

    abstract val cubes: MutableList<CubeEntry>

    /**
     * Names match ignoring case, so "Sales" and "sales" find the same entry, and the first match
     * wins.
     */
    fun tryGetCubeEntry(name: String): CubeEntry? {
        val index = indexOf(name)
        return if (index < 0) null else this.cubes[index]
    }

    fun remove(name: String): CubeEntry? {
        val index = indexOf(name)
        return if (index < 0) null else this.cubes.removeAt(index)
    }

    private fun indexOf(name: String): Int {
        return this.cubes.indexOfFirst { it.name.equals(name, true) }
    }

    /**
     * The name must already exist, because a missing name gives index -1 and the list access
     * throws.
     */
    fun updateProperties(name: String, propertyMap: HashMap<String, String>) {
        val index = this.indexOf(name)
        val cubeEntry = this.cubes[index]
        // Keeps the id and name but replaces the whole property map rather than merging into it.
        this.cubes[index] = CubeEntry(cubeEntry.id, cubeEntry.name, propertyMap)
    }

    fun build(): OlapMetadata {
        return OlapMetadata(cubes.toTypedArray())
    }

    abstract fun save()
    /**
     * Each cube keeps its id and name, and its properties come from the metadata database in a
     * subfolder named after the cube. When the folder is missing, the property map stays empty.
     */
    open fun upgrade(): OlapMetadataBuilder {
        val builder = OlapMetadataBuilderV3(path)
        cubes.forEach {
            val propertyMap = HashMap<String, String>()
            val cubeDir = Paths.get(this.path, it.name).toFile()
            if (cubeDir.exists()) {
                try {
                    // use closes the writer context even when reading properties throws.
                    IMetadataDatabase.readFrom(cubeDir.absolutePath).createWriterContext().use { writerContext->
                        writerContext.cubeBuilder.properties.forEach {
                            propertyMap[it.name] = it.value
                        }
                    }
                } catch (ex: Exception) {
                    println("" + it.name + " upgrade failed：")
                    ex.printStackTrace()
                }
            }

            builder.cubes.add(CubeEntry(it.id, it.name, propertyMap))
        }

        // Overwrites index.json in the V3 layout.
        builder.save()

        return builder
    }

}
