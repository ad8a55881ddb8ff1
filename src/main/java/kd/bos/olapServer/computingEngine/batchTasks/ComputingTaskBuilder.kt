/*
 * Turns a computing command into a ComputingLevel of units and runs it over a cube. The
 * constructor resolves the main dimension and measure, then sorts each expression. Multi-dimension
 * aggregates become their own units, lambda expressions are parsed and scope-checked, and
 * convertible aggregates over the main dimension are gathered on one shared Axis that becomes a
 * single extra unit. run checks the level, builds a ComputingWorkspace, computes into temporary
 * data and copies it to the main cube. close releases that workspace.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer.computingEngine.AggComputingUnit
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.ComputingLevel
import kd.bos.olapServer.computingEngine.ExpressionComputingUnit
import kd.bos.olapServer.computingEngine.FelLambdaExpressionParser
import kd.bos.olapServer.computingEngine.JsLambdaExpressionParser
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

import kotlin.io.use

class ComputingTaskBuilder(private val command: ComputingCommandInfo,
                           private val olapWorkspace: OlapWorkspace,
                           private val cubeWorkspace: CubeWorkspace,
                           val computingLevel: ComputingLevel = ComputingLevel(cubeWorkspace.metadata, command)) : Closeable {
    private var _computingWorkspace: ComputingWorkspace? = null
    private val _felParser: FelLambdaExpressionParser
    private val _jsParser: JsLambdaExpressionParser
    var mainDimension: Dimension? = null
    var mainMeasure: Measure? = null
    /**
     * Progress of run: 0 not started, 1 computing, 2 copying to the main cube, 3 finished.
     */
    private var _state = 0
    init {
        val cube = cubeWorkspace.metadata
        val mainDim = getMainDim(cube, command.mainDimName)
        val mainMea = getMainMea(cube, command.mainMeaName)
        _felParser = FelLambdaExpressionParser(cube, mainDim)
        _jsParser = JsLambdaExpressionParser(cube, mainDim)
        mainDimension = mainDim
        mainMeasure = mainMea
        var axis: Axis? = null
        for (expressItem in command.expressionItems) {
            when (expressItem) {
                is MultiDimensionAggExpression -> {
                    val set = HashSet<String>()
                    set.addAll(computingLevel.filter.dimensionNames)
                    val unit = MultiDimensionAggComputingUnit.getMultiAggComputingUnit(cube, expressItem, mainDim, set)
                    // A unit that yields no axes is not added to the level.
                    if (unit.getAxes().isNotEmpty()) {
                        computingLevel.add(unit)
                    }
                }
                is AggExpression -> {
                    if (mainDim == null) {
                        throw Res.getNotSupportedException(Res.ComputingTaskBuilderException_2)
                    }
                    // A main dimension that is also under the level's filter cannot be aggregated,
                    // so the expression is rejected.
                    if (computingLevel.filter.contains(mainDim)) {
                        throw Res.getRuntimeException(Res.CheckScopeAndExpress_1,
                                "" + expressItem, mainDim.name)
                    }
                    if (expressItem.canChangeToMultiAgg()) {
                        val multiDimensionAggUnit = MultiDimensionAggUnit.create(mainDim, expressItem)
                        if (multiDimensionAggUnit != null) {
                            // The Axis is created lazily at the first convertible expression and
                            // shared by all later ones; when create returns null, that expression
                            // adds no unit at all.
                            if (axis == null) {
                                axis = Axis(mainDim)
                            }
                            axis.add(multiDimensionAggUnit)
                        }
                    } else {
                        computingLevel.add(AggComputingUnit(cube.dimensions, expressItem, mainDim, ComputeMode.Default))
                    }
                }
                is LambdaExpression -> {
                    computingLevel.add(getComputingUnit(expressItem))
                }
                else -> throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_1, expressItem.javaClass)
            }
        }
        // Every gathered axis unit goes into one combined unit, which is checked before it is
        // added after all units from the loop.
        if (axis != null && axis.getUnits().isNotEmpty()) {
            MultiDimensionAggComputingUnit(cube).apply {
                add(axis)
                check()
            }.apply {
                computingLevel.add(this)
            }
        }
    }

    private fun getComputingUnit(lambdaExpression: LambdaExpression): ExpressionComputingUnit =
            when (lambdaExpression) {
                is FelLambdaExpression -> _felParser.parse(lambdaExpression)
                is JsLambdaExpression -> _jsParser.parse(lambdaExpression)
                else -> throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_2, lambdaExpression.javaClass.simpleName)
            }.apply { checkScopeAndExpress(this.getTarget(), lambdaExpression) }

    /**
     * Rejects an expression that writes to a filtered dimension. For example, with target[1] = 4
     * and dims[1] in the filter, it throws and names dims[1]; a value of -1 means the dimension is
     * not targeted.
     */
    private fun checkScopeAndExpress(target: OverrideData, item: LambdaExpression) {
        val dims = cubeWorkspace.metadata.dimensions
        val filters = computingLevel.filter
        for (i in 0 until target.count) {
            if (target[i] > -1 && filters.contains(dims[i])) {
                throw Res.getRuntimeException(Res.CheckScopeAndExpress_1, "" + item.expressLeft + " = " + item.expression, dims[i].name)
            }
        }
    }

    /**
     * An empty name yields null; otherwise the dimension is looked up by name.
     */
    private fun getMainDim(cube: Cube, mainDimName: String) =
        if (mainDimName.isNotEmpty()) {
            cube.dimensions.get(mainDimName)
        } else null

    private fun getMainMea(cube: Cube, mainMeaName: String) =
        if (mainMeaName.isNotEmpty()) {
            cube.measures.get(mainMeaName)
        } else null

    fun run() {
        // Fails unless the state is still 0, so a second run after a successful one throws
        // IllegalArgumentException.
        require(_state == 0)
        // With nothing to compute, run returns without checking and leaves the state at 0.
        if (computingLevel.count == 0 && computingLevel.multiAggUnits.isEmpty()) {
            return
        }
        check()
        // check() has already rejected a null mainMeasure, so the !! here cannot throw.
        val computingWorkspace = ComputingWorkspace(mainDimension, mainMeasure!!, cubeWorkspace, computingLevel, olapWorkspace.tempPool)
        _computingWorkspace = computingWorkspace
        // use closes this builder, and through it the workspace, even when compute or copy throws;
        // _state then shows the phase that was reached.
        this.use {
            _state = 1
            computingWorkspace.compute()
            _state = 2
            computingWorkspace.copyTempCubeDataToMainCube()
        }
        // The state reaches 3 only when both compute and copy succeed.
        _state = 3
    }


    private fun check() {
        if (mainMeasure == null) {
            throw Res.getNullPointerException(Res.ComputingTaskBuilderException_1)
        }
        computingLevel.check()
    }

    /**
     * Only closes a workspace if run created one.
     */
    override fun close() {
        _computingWorkspace?.close()
    }

}
