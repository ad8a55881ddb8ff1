/*
 * Turns the first rule that fails into a runtime exception carrying that rule's message key, the
 * name and the length limit; a name that passes every check returns normally.
 */
package kd.bos.olapServer.tools

/**
 * Checks names that become folder and file names (cubes).
 */
object StringValidator {
    private const val MAX_LENGTH = 128
    private const val INVALID_CHARS = "\\/:*?\"<>|"
    private val reservedNames = setOf("CON", "PRN", "AUX", "NUL") +
            (1..9).flatMap { listOf("COM$it", "LPT$it") }

    fun validate(name: String) {
        val key = when {
            name.isEmpty() -> Res.StringValidatorException_1
            name.length > MAX_LENGTH -> Res.StringValidatorException_2
            name.first().isWhitespace() || name.last().isWhitespace() -> Res.StringValidatorException_3
            name.any { it in INVALID_CHARS } -> Res.StringValidatorException_4
            name.any { it.isISOControl() } -> Res.StringValidatorException_5
            name == "." || name == ".." -> Res.StringValidatorException_6
            // Checks only the part before the first dot, ignoring case, so "con.txt" and "Com1"
            // are both refused.
            name.substringBefore('.').uppercase() in reservedNames -> Res.StringValidatorException_7
            else -> return
        }
        throw Res.getRuntimeException(key, name, MAX_LENGTH)
    }
}
