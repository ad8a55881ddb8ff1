package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Member

// A dimension field that knows every member it can return.
interface IDimensionSelectFieldV1 : IDimensionSelectField {
    val outMembers: Array<Member>
}
