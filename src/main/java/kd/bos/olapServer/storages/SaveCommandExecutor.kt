/*
 * Streams the rows of a save command into a cube workspace writer. Construction checks that the
 * fixed and the written dimensions name each cube dimension exactly once. It stores the fixed
 * members in one shared InputRow and may build a stored filter. write() then pulls value arrays
 * from an iterator chosen by command type and fills the same row, measures first and dimensions
 * after. It hands the row to the writer with either an overwrite or an increment strategy, and
 * both strategies read and change that row. Row counts and timings go to the CommandContext when
 * one is present.
 */
package kd.bos.olapServer.storages

import java.io.BufferedReader
import java.io.Reader
import java.io.StringReader

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.NumberToElementMap
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.dataSources.ArrayJsonReader
import kd.bos.olapServer.dataSources.IntStringPair
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfoV1
import kd.bos.olapServer.dataSources.SaveCommandInfoV2
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.MeasureCollection
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

internal class SaveCommandExecutor(private val cubeWorkspace: CubeWorkspace,
                                   private val saveCommandInfo: SaveCommandInfo,
                                   private val dataValuesList: Iterator<Array<Any?>>) {
    /**
     * One row object is reused for every record: the fixed dimensions are set once in init, and
     * the written dimensions and measures are overwritten per record.
     */
    private val row: InputRow
    private val dimSize: Int
    private val dims: DimensionCollection
    private val dimArray: Array<Dimension>
    private val measureSize: Int
    private val meas: MeasureCollection
    private val meaArray: Array<Measure>
    private val storedFilter: StoredFilter?

    private var numberToMemberMaps: Array<NumberToElementMap<Member>>? = null

    /**
     * Null when no CommandContext is registered, so every use of it is null-safe.
     */
    private var commandContext: CommandContext? = null

    /**
     * Counts only rows passed to the writer, not rows dropped by the stored filter.
     */
    private var _resultCount: Long = 0

    /**
     * Builds the record iterator from the command's type and its measure data types.
     */
    constructor(cubeWorkspace: CubeWorkspace, saveCommandInfo: SaveCommandInfo, reader: BufferedReader)
            : this(cubeWorkspace, saveCommandInfo, createDataValuesIterator(cubeWorkspace.metadata, saveCommandInfo, reader)) { }

    init {
        commandContext = OlapContext.tryGetContext<CommandContext>(CommandContext::class.java)
        val metadata = cubeWorkspace.metadata

        this.row = InputRow(metadata)

        // Counts only the dimensions written per row, not the fixed ones.
        this.dimSize = saveCommandInfo.dimensions.size
        this.dims = metadata.dimensions
        val allDimSize = metadata.dimensions.count

        // Index i here matches value position measureSize + i in each record array.
        this.dimArray = Array(this.dimSize) { this.dims.get(saveCommandInfo.dimensions[it]) }

        this.measureSize = saveCommandInfo.measures.size
        // A command without measures is rejected before any data is read.
        if (this.measureSize <= 0) {
            throw Res.getRuntimeException(Res.SaveCommandExecutorException_1)
        }

        this.meas = cubeWorkspace.metadata.measures
        this.meaArray = Array(this.measureSize) { this.meas.get(saveCommandInfo.measures[it]) }

        val dimSet = HashSet<Dimension>()

        val builder = AggShieldRuleFilterBuilder(cubeWorkspace.metadata)

        for (fixDim in saveCommandInfo.fixedDimensions) {
            val name = fixDim.name
            val dimension = this.dims.get(name)
            val member = dimension.members.get(fixDim.value)

            // A fixed dimension named twice is refused.
            if (!dimSet.add(dimension)) {
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_2, name)
            }

            builder.scanForSave(dimension, member)
            row.setDimensionValue(name, fixDim.value)
        }

        for (dim in saveCommandInfo.dimensions) {
            // A written dimension may not repeat, nor repeat a fixed one, since both go into the
            // same set.
            if (!dimSet.add(this.dims.get(dim))) {
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_3, dim)
            }
        }

        // fixed and written dimensions together must cover every dimension of the cube
        if (dimSet.size != allDimSize) {
            // For example, a cube with 5 dimensions passes with 2 fixed plus 3 written, but 2
            // fixed plus 2 written gives a set of 4 and throws.
            throw Res.getRuntimeException(Res.SaveCommandExecutorException_4, allDimSize)
        }

        // Without dynamic calculation there is no filter, and every row reaches the writer.
        this.storedFilter = if (dynamicCalcEnabled) builder.storedFilter else null
    }

    /**
     * Builds one map per written dimension on first numeric use; the maps live across rows, so a
     * number defined by an earlier row resolves in later rows.
     */
    private fun getNumberToMemberMap(dimIndex: Int): NumberToElementMap<Member> {
        var maps = numberToMemberMaps
        if (maps == null) {
            maps = Array(this.dimSize) { i ->
                val dim = this.dimArray[i]

                // Unknown numbers are resolved by looking up the member by its text.
                NumberToElementMap<Member> { dim.members.get(it) }
            }
            numberToMemberMaps = maps
        }

        return maps[dimIndex]
    }

    /**
     * Keyed by measure index in meaArray; each map is created on first use.
     */
    private val stringMeasureMaps = HashMap<Int, NumberToElementMap<String>>()

    // A V3 body numbers string measure cells as it numbers dimension cells: "n:text" defines n, a bare n reuses it.
    private fun toMeasureValue(i: Int, value: Any?): Any? {
        // Only string measures use the numbering; other types pass through unchanged.
        if (this.meaArray[i].dataType != OlapDataTypes.string) return value
        return when (value) {
            is IntStringPair -> stringMeasureMaps.getOrPut(i) { NumberToElementMap { it } }.map(value.number, value.value)
            is Int -> stringMeasureMaps.getOrPut(i) { NumberToElementMap { it } }.map(value)
            else -> value
        }
    }

    fun write() {
        commandContext?.setState(CommandExecuteState.selectCount,0L)

        val exitQueryLockTime = System.nanoTime()
        commandContext?.setTimeState(CommandExecuteState.exitQueryLock, exitQueryLockTime)

        // Increment mode adds to stored values; otherwise new values overwrite them.
        val saveStrategy = if (saveCommandInfo.isIncrement)
            IncrementStrategy(this.row, this.meaArray, this.meas.count)
        else
            SaveStrategy(this.row, this.meaArray)

        cubeWorkspace.createWriter(saveStrategy).use { writer ->
            try {
                val continueToken = CancellableToken.continueToken

                // The V2 and V3 iterators return the same array every time, so each record must be
                // fully consumed before the next hasNext call.
                for (values in dataValuesList) {
                    // On cancellation the loop stops, but rows already added stay and force still
                    // runs.
                    if (!continueToken.canContinue())
                        break

                    // For example, 3 measures and 2 written dimensions require arrays of length 5.
                    if (this.dimSize + this.measureSize != values.size) {
                        throw Res.getRuntimeException(Res.SaveCommandExecutorException_5, this.dimSize, this.measureSize, values.size)
                    }

                    for (i in 0 until this.measureSize) {
                        this.row.setMeasureValue(this.meaArray[i], toMeasureValue(i, values[i]))
                    }

                    for (i in 0 until this.dimSize) {
                        val dim = this.dimArray[i]
                        val value = values[this.measureSize + i]
                        // Int reuses an earlier number, IntStringPair defines a number with its
                        // text, String looks up by name, and Member is used as is.
                        if (value is Int) {
                            this.row.setDimensionValue(dim, this.getNumberToMemberMap(i).map(value))
                        } else if (value is IntStringPair) {
                            this.row.setDimensionValue(dim, this.getNumberToMemberMap(i).map(value.number, value.value))
                        } else if (value is String) {
                            this.row.setDimensionValue(dim, dim.members.get(value))
                        } else if (value is Member) {
                            this.row.setDimensionValue(dim, value)
                        } else {
                            throw NotSupportedException()
                        }
                    }

                    // rows rejected by the stored filter are skipped, or refused when dynamic data is disallowed
                    if (this.storedFilter != null && !this.storedFilter.match(this.row.keys)) {
                        // Without this flag a rejected row is skipped silently and is not counted.
                        if (saveCommandInfo.disallowDynamicData) {
                            throw Res.getRuntimeException(Res.SaveCommandExecutorException_8, this.row)
                        }
                    } else {
                        writer.addOrUpdate(this.row.keys, this.row.values)
                        ++_resultCount
                    }
                }

                // The write-lock entry time is derived from the query-lock exit time plus the time
                // the writer reports.
                commandContext?.setTimeState(CommandExecuteState.enterWriteLock, exitQueryLockTime + writer.writeLockTime)
                commandContext?.setState(CommandExecuteState.resultCount, _resultCount)
                commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
            } finally {
                // Runs even after an exception or cancellation, so rows already added are forced.
                ParallelTaskManager.begin().use { tm -> writer.force() }
                // The transaction version is recorded whether or not the loop completed.
                commandContext?.updateTransactionVersion(writer.transactionId)
            }
        }
    }

    /**
     * Overwrite strategy: new values replace stored ones.
     */
    private class SaveStrategy(private val row: InputRow, private val meaArray: Array<Measure>) : IAddOrUpdateStrategy<IMeasureValues> {

        override val supportModifiedValue: Boolean
            get() = true

        /**
         * A new key is added only if at least one written measure holds a value that is neither
         * undefined nor null.
         */
        override fun canAdd(): Boolean {
            val rowValues = row.values
            for (mea in meaArray) {
                val value = rowValues.get(mea.position)
                if (value !== undefined && value != null)
                    return true
            }
            return false
        }

        /**
         * A written measure whose new value equals the stored one is reset to undefined in the
         * shared row; undefined new values are left alone, and newValue itself is returned.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            for (mea in meaArray) {
                val i = mea.position
                val newMea = newValue.get(i)
                if (newMea === undefined)
                    continue

                val oldMea = current.get(i)
                if (OperateUtils.valueEquals(newMea, oldMea))
                    row.setMeasureValue(i, undefined);
            }
            return newValue
        }
    }

    /**
     * Increment strategy: new values are summed onto stored ones.
     */
    private class IncrementStrategy(private val row: InputRow, private val meaArray: Array<Measure>, measureCount: Int) : IAddOrUpdateStrategy<IMeasureValues> {

        override val supportModifiedValue: Boolean
            get() = true

        /**
         * A new key is added only if some written measure holds a non-default value.
         */
        override fun canAdd(): Boolean {
            val rowValues = this.row.values
            for (mea in this.meaArray) {
                val value = rowValues[mea.position]
                if (!OperateUtils.isDefaultValue(value))
                    return true
            }
            return false
        }

        /**
         * For example, stored 10 and new 5 put 15 in the row; a default or undefined new value
         * puts undefined there. The shared row's values are returned.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            for (mea in this.meaArray) {
                val i = mea.position
                val newMea = newValue.get(i)
                val sum = if (newMea === undefined || OperateUtils.isDefaultValue(newMea)) {
                    undefined
                } else {
                    OperateUtils.add(current.get(i), newMea)
                }

                this.row.setMeasureValue(i, sum)
            }

            return this.row.values
        }
    }

    /**
     * Reads one record per text line.
     */
    private class DataValuesIteratorV1 : Iterator<Array<Any?>> {
        private val br: BufferedReader
        private val valueTypes: Array<OlapDataTypes>
        private val values: Array<Any?>
        private var line: String? = null

        constructor(br: BufferedReader, valueTypes: Array<OlapDataTypes>) {
            this.br = br
            this.valueTypes = valueTypes
            this.values = arrayOfNulls(valueTypes.size)
        }

        /**
         * hasNext consumes a line, so it must be called exactly once before each next.
         */
        override operator fun hasNext(): Boolean {
            line = br.readLine()
            return line != null
        }

        override operator fun next(): Array<Any?> {
            val line2 = line
            try {
                StringReader(line2).use { sr ->
                    // skip past the "{"dataValues":" prefix so the reader starts at the value array
                    if (line2 != null) {
                        val p1 = line2.indexOf("{\"dataValues\":")
                        if (p1 >= 0)
                            // 14 is the length of the prefix text searched for above.
                            sr.skip((p1 + 14).toLong())
                    }

                    val reader = ArrayJsonReader(this.valueTypes, sr, 1)
                    // When the line holds no array, the previous contents of the reused array are
                    // returned.
                    if (reader.next())
                        reader.read(this.values)
                    return this.values
                }
            } catch (e: Exception) {
                // The error carries the raw line text.
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_6, e, line2, e.message)
            }

        }
    }

    /**
     * Reads records from one continuous stream, without line splitting.
     */
    private class DataValuesIteratorV2 : Iterator<Array<Any?>> {
        private val reader: ArrayJsonReader
        private val values: Array<Any?>
        private var lineCount = 0

        constructor(br: Reader, valueTypes: Array<OlapDataTypes>) {
            this.reader = ArrayJsonReader(valueTypes, br, 1)
            this.values = arrayOfNulls(valueTypes.size)
        }

        override operator fun hasNext(): Boolean {
            try {
                // Incremented before reading, so lineCount - 1 is the zero-based index of the
                // failing record; a failure on the first record reports 0.
                ++lineCount
                return this.reader.next() && this.reader.read(this.values)
            } catch (e: Exception) {
                throw RuntimeException(Res.format(Res.SaveCommandExecutorException_6, lineCount - 1, e.message), e)
            }

        }

        /**
         * Returns the array that hasNext just filled.
         */
        override operator fun next(): Array<Any?> {
            return this.values
        }
    }

    /**
     * Same as V2 except that its reader is built without the extra argument and errors are raised
     * through Res.
     */
    private class DataValuesIteratorV3 : Iterator<Array<Any?>> {
        private val reader: ArrayJsonReader
        private val values: Array<Any?>
        private var lineCount: Int = 0

        constructor(br: Reader, valueTypes: Array<OlapDataTypes>) {
            this.reader = ArrayJsonReader(valueTypes, br)
            this.values = arrayOfNulls(valueTypes.size)
        }

        override operator fun hasNext(): Boolean {
            try {
                ++lineCount
                return this.reader.next() && this.reader.read(this.values)
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_6, e, lineCount - 1, e.message)
            }

        }

        override operator fun next(): Array<Any?> {
            return this.values
        }
    }

    companion object {

        /**
         * Measure types come first, then string for every written dimension; for example, measures
         * of types number and string with 3 dimensions give number, string, string, string,
         * string.
         */
        private fun getDataTypes(cmd: SaveCommandInfo, cube: Cube): Array<OlapDataTypes> {
            val meas = cube.measures
            val measureSize = cmd.measures.size
            return Array(measureSize + cmd.dimensions.size) {
                if (it < measureSize)
                    meas.get(cmd.measures[it]).dataType
                else
                    OlapDataTypes.string
            }
        }

        /**
         * V1 and V2 commands get their own iterators; any other command type uses V3.
         */
        private fun createDataValuesIterator(cube: Cube, saveCommandInfo: SaveCommandInfo, reader: BufferedReader): Iterator<Array<Any?>> {
            val types = getDataTypes(saveCommandInfo, cube)
            when (saveCommandInfo) {
                is SaveCommandInfoV1 -> return DataValuesIteratorV1(reader, types)
                is SaveCommandInfoV2 -> return DataValuesIteratorV2(reader, types)
                else -> return DataValuesIteratorV3(reader, types)
            }
        }
    }
}
