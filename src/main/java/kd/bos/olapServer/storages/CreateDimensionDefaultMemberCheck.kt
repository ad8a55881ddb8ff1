/*
 * A deferred no-argument check, run when a dimension is created, that chooses the dimension's
 * default member and sets its builder on the creation event. It refuses the dimension when the
 * cube already holds rows but no default can be chosen.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.tools.Res

/**
 * 在创建维度对象时，检测基础数据.
 */
internal class CreateDimensionDefaultMemberCheck(private val dimBuilder: DimensionBuilder, private val rowCount: Long, private val cube: Cube, private val event: CreateDimensionEvent) : () -> Unit {
    override fun invoke() {
        val dimName = dimBuilder.name
        // An empty configured name falls back to Member.Null if the dimension allows null,
        // otherwise it stays empty.
        var defaultMemberName = dimBuilder.defaultMemberName.ifEmpty {
            if(dimBuilder.allowNull) Member.Null else ""
        }
        // For example, with rowCount 5, no default name and allowNull false, the existing rows
        // would have no member for this dimension, so an exception names the cube, the count and
        // the dimension.
        if(defaultMemberName.isEmpty() && this.rowCount > 0){
            throw Res.getRuntimeException(Res.CubeStorageBasicException_2, cube.name, rowCount, dimName)
        }
        event.defaultMemberBuilder = if(defaultMemberName.isNotEmpty()) dimBuilder.members[defaultMemberName] else null
    }


}
