/*
 * Each command opens a metadata writer context and dispatches on the action to the subclass's
 * create, alter or drop. It then saves the builders, runs the saved hook, and tells the workspace
 * the cube's metadata changed. Subclasses find builders by info.name, read options from the
 * command's properties by case-insensitive key, and raise an item-specific rows error where stored
 * data must stay unchanged. Only the dimension command keeps state between steps: create records a
 * default-member event that saved later uses to mark the existing rows.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MeasureBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.builds.MetadataBuilderCollection
import kd.bos.olapServer.metadata.builds.MetadataItemBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.storages.CreateDimensionDefaultMemberCheck
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * Creates, alters or drops one dimension, measure or member of a cube through its builders.
 * Drops, and changes that would move stored positions, are refused while the cube has rows.
 */
internal abstract class ItemMetadataCommand(protected val info: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace,
                                            protected val cubeWorkspace: CubeWorkspace) {
    fun execute(): CellSet? {
        // The item name is validated before any builder is touched.
        StringValidator.validate(info.name)
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cube = writerContext.cubeBuilder
            when (info.action) {
                CommandTypes.create -> create(cube)
                CommandTypes.alter -> alter(cube)
                CommandTypes.drop -> {
                    // The row check runs before drop, so nothing is removed from the builders when
                    // rows exist; the agg-shield rule command turns this check off.
                    if (dropNeedsNoRows && cubeWorkspace.rowCount > 0) throw rowsException(cube.name)
                    drop(cube)
                }
                else -> throw Res.getRuntimeException(Res.CommonException_7, info.action)
            }
            // save comes before saved, so the hook only runs once the builders are written; a
            // throw earlier in the block skips both, because the context's close does not save.
            writerContext.save()
            saved(cube)
        }
        // Runs after the writer context is closed, so the workspace is told about the change only
        // after the builders are written.
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeWorkspace.metadata.name)
        return null
    }

    /** Adds item() as info.name; a name already there is refused with the exists message. */
    protected fun <T : MetadataItemBuilder> MetadataBuilderCollection<T>.create(exists: String, item: () -> T): T {
        // A name the builder collection already holds throws the message key passed in as exists,
        // with the name.
        if (contains(info.name)) throw Res.getRuntimeException(exists, info.name)
        return item().also { add(it) }
    }

    protected fun <T : MetadataItemBuilder> MetadataBuilderCollection<T>.find(missing: String): T =
        tryGet(info.name) ?: throw Res.getRuntimeException(missing, info.name)

    /**
     * Keys are matched ignoring case and the first match wins; a missing key gives null, and
     * callers then leave that option unchanged.
     */
    protected fun property(key: String): String? = info.properties.entries.firstOrNull { it.key.equals(key, true) }?.value

    protected open val dropNeedsNoRows: Boolean get() = true

    /** Runs after the builders are saved, before the cube reopens with them. */
    protected open fun saved(cube: CubeBuilder) {}

    protected abstract fun create(cube: CubeBuilder)
    protected abstract fun alter(cube: CubeBuilder)
    protected abstract fun drop(cube: CubeBuilder)
    protected abstract fun rowsException(cubeName: String): RuntimeException
}

/** properties: defaultMemberName, allowNull; on create, partition=true (only while the cube has no rows). */
internal class DimensionMetadataCommand(info: MetadataCommandInfo, olap: OlapWorkspace, cubeWorkspace: CubeWorkspace) :
    ItemMetadataCommand(info, olap, cubeWorkspace) {
    override fun create(cube: CubeBuilder) {
        val dim = cube.dimensions.create(Res.DimensionMetadataCommandException_1) { DimensionBuilder(info.name) }
        update(dim)
        // Refuses a cube with rows unless the dimension has a default member for them.
        created = CreateDimensionEvent()
        // The check fills the event it is given; saved reads its defaultMemberBuilder after the
        // builders are written.
        CreateDimensionDefaultMemberCheck(dim, cubeWorkspace.rowCount, cubeWorkspace.metadata, created!!).invoke()
        if (property("partition") == "true") {
            // Making the new dimension a partition dimension is refused once rows exist, even when
            // the default-member check passed.
            if (cubeWorkspace.rowCount > 0) throw rowsException(cube.name)
            // Appended, so partition dimensions keep the order in which they were added.
            cube.partitionDimensions = cube.partitionDimensions + info.name
        }
    }

    /**
     * Set by create and read by saved within one execute; it stays null when no dimension was
     * created.
     */
    private var created: CreateDimensionEvent? = null

    /** The stored rows take the default member: its bitmap gets the bit of every row. */
    override fun saved(cube: CubeBuilder) {
        // With no recorded default member or no rows, there is nothing to mark.
        val member = created?.defaultMemberBuilder ?: return
        if (cubeWorkspace.rowCount == 0L) return
        // Built from the saved builders so the new dimension and its member positions exist.
        val dim = cube.build().dimensions[info.name]
        for (sub in cubeWorkspace.subWorkspaces) {
            val rows = sub.rowCount.toInt()
            val bitmap = sub.dataStorage.byteBufferProvider.openBitmap(dim, dim.members[member.name])
            // Sets bits 0 to rows-1: (rows+63)/64 words, where full words get -1 and a partial
            // last word gets its low rows%64 bits. For rows=70, word 0 is -1 and word 1 is (1 shl
            // 6)-1 = 63; for rows=128, both words are -1.
            for (w in 0 until (rows + 63) / 64) bitmap.update(w, if (w < rows / 64) -1L else (1L shl rows % 64) - 1)
            (bitmap as IDataContainer).use { it.force() }
        }
    }

    override fun alter(cube: CubeBuilder) = update(get(cube))

    override fun drop(cube: CubeBuilder) {
        get(cube)
        cube.dimensions.remove(info.name)
        // The name is also taken out of the partition list, matched ignoring case.
        cube.partitionDimensions = cube.partitionDimensions.filter { !it.equals(info.name, true) }.toTypedArray()
    }

    private fun get(cube: CubeBuilder) = cube.dimensions.find(Res.DimensionMetadataCommandException_2)

    private fun update(dim: DimensionBuilder) {
        // toBoolean gives true only for "true" in any case; any other text gives false.
        property("allowNull")?.let { dim.allowNull = it.toBoolean() }
        property("defaultMemberName")?.let {
            // the default member is created with the dimension when missing
            if (it.isNotEmpty() && !dim.members.contains(it)) dim.members.add(MemberBuilder(it))
            dim.defaultMemberName = it
        }
        // After each update, a dimension that allows null holds a #Null member, added only if
        // missing.
        if (dim.allowNull && !dim.members.contains(Member.Null)) dim.members.add(MemberBuilder(Member.Null))
    }

    override fun rowsException(cubeName: String) = Res.getRuntimeException(Res.DimensionMetadataCommandException_3, cubeName, info.name)
}

/** properties: dataType (an OlapDataTypes name; decimal by default). */
internal class MeasureMetadataCommand(info: MetadataCommandInfo, olap: OlapWorkspace, cubeWorkspace: CubeWorkspace) :
    ItemMetadataCommand(info, olap, cubeWorkspace) {
    override fun create(cube: CubeBuilder) {
        // A bad dataType throws after the measure is added but before save, so nothing is written.
        update(cube.measures.create(Res.MeasureMetadataCommandException_1) { MeasureBuilder(info.name) })
    }

    override fun alter(cube: CubeBuilder) {
        val measure = cube.measures.find(Res.MeasureMetadataCommandException_2)
        // Existence is checked first, so a missing measure gives the missing message even when
        // rows exist.
        if (cubeWorkspace.rowCount > 0) throw rowsException(cube.name)
        update(measure)
    }

    override fun drop(cube: CubeBuilder) {
        cube.measures.remove(info.name) ?: throw Res.getRuntimeException(Res.MeasureMetadataCommandException_2, info.name)
    }

    private fun update(measure: MeasureBuilder) {
        property("dataType")?.let { t ->
            measure.dataType = OlapDataTypes.values().firstOrNull { it.name.equals(t, true) }
                ?: throw Res.getRuntimeException(Res.MeasureMetadataCommandException_4, t)
        }
    }

    override fun rowsException(cubeName: String) = Res.getRuntimeException(Res.MeasureMetadataCommandException_3, cubeName, info.name)
}

/** properties: dimension (required), storageType (a MemberStorageTypes name), factors (see MemberBuilder). */
internal class MemberMetadataCommand(info: MetadataCommandInfo, olap: OlapWorkspace, cubeWorkspace: CubeWorkspace) :
    ItemMetadataCommand(info, olap, cubeWorkspace) {
    private fun dimension(cube: CubeBuilder): DimensionBuilder {
        val name = property("dimension") ?: ""
        return cube.dimensions.tryGet(name) ?: throw Res.getRuntimeException(Res.MemberMetadataCommandException_4, name)
    }

    override fun create(cube: CubeBuilder) {
        // The member goes into the dimension named by the dimension property, and its name must be
        // new within that dimension.
        update(dimension(cube).members.create(Res.MemberMetadataCommandException_1) { MemberBuilder(info.name) })
    }

    private fun update(member: MemberBuilder) {
        // parse throws on an unknown storage type name.
        property("storageType")?.let { member.storageType = MemberStorageTypes.parse(it) }
        property("factors")?.let { member.factors = it }
    }

    override fun alter(cube: CubeBuilder) {
        update(dimension(cube).members.find(Res.MemberMetadataCommandException_2))
    }

    override fun drop(cube: CubeBuilder) {
        // Reached only while the cube has no rows, because this command keeps the default
        // dropNeedsNoRows.
        dimension(cube).members.remove(info.name) ?: throw Res.getRuntimeException(Res.MemberMetadataCommandException_2, info.name)
    }

    override fun rowsException(cubeName: String) = Res.getRuntimeException(Res.MemberMetadataCommandException_3, cubeName, info.name)
}

/** A data-partition agg-shield rule; properties: pastPeriods (JSON array of Period member names). */
internal class AggShieldRuleMetadataCommand(info: MetadataCommandInfo, olap: OlapWorkspace, cubeWorkspace: CubeWorkspace) :
    ItemMetadataCommand(info, olap, cubeWorkspace) {
    override fun create(cube: CubeBuilder) {
        update(cube.aggShieldRules.create(Res.AggShieldRuleMetadataCommandException_1) {
            // A new rule starts with no past periods; update then sets them if the property is
            // given.
            AggShieldRuleDataPartitionBuilder(info.name).apply { pastPeriods = arrayOf() }
        } as AggShieldRuleDataPartitionBuilder)
    }

    override fun alter(cube: CubeBuilder) {
        // The cast fails if the named rule's builder is of another kind.
        update(cube.aggShieldRules.find(Res.AggShieldRuleMetadataCommandException_2) as AggShieldRuleDataPartitionBuilder)
    }

    override fun drop(cube: CubeBuilder) {
        cube.aggShieldRules.remove(info.name) ?: throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_2, info.name)
    }

    private fun update(rule: AggShieldRuleDataPartitionBuilder) {
        // The property must be a JSON array of strings; the mapper throws on any other text.
        property("pastPeriods")?.let { rule.pastPeriods = JsonHelper.mapper.readValue(it, Array<String>::class.java) }
    }

    // a rule changes no stored row
    override val dropNeedsNoRows: Boolean get() = false

    override fun rowsException(cubeName: String) = Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_3, cubeName, info.name)
}
