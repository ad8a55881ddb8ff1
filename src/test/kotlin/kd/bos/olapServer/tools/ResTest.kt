/*
 * Checks that Res message text is non-blank and that getRuntimeException fills the message pattern
 * with its arguments, with or without a cause.
 */
package kd.bos.olapServer.tools

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResTest {
    @Test
    fun buildsMessagesFromTheBundleWithTheirArguments() {
        assertTrue(Res.MetadataXFileDatabaseException_1.isNotBlank())
        val ex = Res.getRuntimeException(Res.CellSetException_1, 3)
        assertEquals(String.format(Res.CellSetException_1, 3), ex.message)
        assertTrue(ex.message!!.contains("3"))
        // The cause comes before the format arguments.
        val withCause = Res.getRuntimeException(Res.ComputingTaskException_1, IllegalStateException("x"), "unit", "boom")
        assertTrue(withCause.message!!.contains("unit") && withCause.message!!.contains("boom"))
    }
}
