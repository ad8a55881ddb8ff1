package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.CombinedCubeDataObserver

/**
 * Null operands are dropped, so null + null stays null.
 */
operator fun ICubeDataObserver?.plus(b : ICubeDataObserver?) : ICubeDataObserver? {
    return if(this == null) b
        else if(b == null) this
        else CombinedCubeDataObserver(this, b)
}
