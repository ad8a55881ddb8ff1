package kd.bos.olapServer.storages

/**
 * Maps a member's fixed number, as stored in key columns, to its current position.
 */
interface IImmutableFixedNumberMap {
    fun getPositionByFixedNumber(fixedNumber: Int): Int
}
