package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.tools.Res

interface IDimensionKeys{

    /**
     * 维度的个数
     */
    val count : Int

    /**
     * Get the keyId of a member by the dimension index
     */
    operator fun get(dimensionIndex : Int) : Int
}
/**
 * Rejects the first negative key, such as the -1 left in an unset dimension.
 */
fun IDimensionKeys.verify(){
    for(i in 0 until count){
        if(get(i) < 0){
            throw Res.getRuntimeException(Res.InputRowListException_1, i)
        }
    }
}
