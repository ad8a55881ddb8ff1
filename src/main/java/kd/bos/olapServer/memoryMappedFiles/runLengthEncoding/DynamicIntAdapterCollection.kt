/*
 * Maps an element byte size to a matching range adapter built from the range start and length.
 * Sizes 1 to 4 each get their own DynamicIntAdapter subclass, any other size throws, and the file
 * position is unused.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.dataEntities.DynamicSizeRangeCollectionT
import kd.bos.olapServer.tools.Res

class DynamicIntAdapterCollection: DynamicSizeRangeCollectionT<DynamicIntAdapter>() {
    override fun createRange(
        start: Int,
        length: Int,
        elementByteSize: Int,
        position: Long
    ): DynamicIntAdapter {
        return when (elementByteSize) {
            1->DynamicIntAdapter1(start, length)
            2->DynamicIntAdapter2(start,length)
            3->DynamicIntAdapter3(start,length)
            4->DynamicIntAdapter4(start,length)
            else->throw Res.getRuntimeException(Res.CommonException_4,  elementByteSize)
        }
    }
}
