package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.MemberBuilder

/**
 * Raised when a dimension is added to a cube. A handler picks the member that existing rows get
 * in the new dimension.
 */
class CreateDimensionEvent {
    var defaultMemberBuilder: MemberBuilder? = null
}
