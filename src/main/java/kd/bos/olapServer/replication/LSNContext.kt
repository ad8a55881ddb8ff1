package kd.bos.olapServer.replication

/**
 * LSNs are byte offsets in the redo stream; a page is 8192 bytes.
 */
abstract class LSNContext(nextWritePage: Long) {
    @Volatile
    var nextWritePage: Long = nextWritePage
}

/**
 * currentPage is the page being filled; lastACKLSN the highest page the sync slaves confirmed.
 */
class MasterLSNContext(start: Long) : LSNContext(start) {
    @Volatile
    var currentPage: Long = start
    @Volatile
    var lastACKLSN: Long = LSNUtil.prePageLSN(start)
}

/**
 * nextReadPage is the next page to replay; nextWritePage the next page to receive.
 */
class SlaveLSNContext(nextReadPage: Long, nextWritePage: Long) : LSNContext(nextWritePage) {
    @Volatile
    var nextReadPage: Long = nextReadPage
}
