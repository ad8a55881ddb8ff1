/*
 * Turns a measure value into either a compact Int code or a tagged byte form. encode tries the
 * small-value forms first; if none applies, encodeBytes fills the EncodeContext and returns -1. A
 * non-negative code is read back with decode(Int), and a byte form with decode(ByteArray, Int)
 * using context.current and context.len. Both forms share the same tag constants. Since tags stay
 * below 8 at bit 28, a code never sets bit 31, so -1 cannot collide with a real code.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import kd.bos.olapServer.common.NotSupportedException
import org.decimal4j.immutable.Decimal6f

/**
 * Encodes a measure value. Small values become a 31-bit code (>= 0): a 3-bit type tag above a
 * 28-bit payload, code 0 being Int 0. Others are written to context as a type byte and their data,
 * and encode returns -1. Each value decodes to the same Java type.
 */
class Encoding {
    private companion object {
        const val INT = 0
        const val LONG = 1
        const val DECIMAL6F = 2
        const val BOOLEAN = 3
        const val BIG_DECIMAL = 4
        const val DOUBLE = 5
        const val STRING = 6
        const val PAYLOAD = 0x0FFFFFFF
        const val DECIMAL6F_STEP = 10000L

        /**
         * True when v fits a signed range of the given bit width; fits(v, 28) accepts -134217728
         * through 134217727.
         */
        fun fits(v: Long, bits: Int) = v >= -(1L shl (bits - 1)) && v < (1L shl (bits - 1))

        /**
         * Maps small signed values to small unsigned ones (0→0, -1→1, 1→2, -2→3), so any 28-bit
         * signed value fits the 28-bit payload.
         */
        fun zigzag(v: Long) = ((v shl 1) xor (v shr 63)).toInt()

        /**
         * The inverse of zigzag: for p = 3, 1 xor -1 gives -2.
         */
        fun unzigzag(p: Int): Long = ((p ushr 1) xor -(p and 1)).toLong()

        /**
         * The tag goes in bits 28 to 30 and the payload in bits 0 to 27; code(LONG, 2) is
         * 0x10000002, which decodes to Long 1.
         */
        fun code(tag: Int, payload: Int) = (tag shl 28) or (payload and PAYLOAD)
    }

    fun encode(value: Any?, context: EncodeContext): Int {
        when (value) {
            is Int -> if (fits(value.toLong(), 28)) return code(INT, zigzag(value.toLong()))
            is Long -> if (fits(value, 28)) return code(LONG, zigzag(value))
            is Boolean -> return code(BOOLEAN, if (value) 1 else 0)
            is Decimal6f -> {
                val unscaled = value.unscaledValue()
                // Only values with at most two decimals take this path: 1.25 has unscaled 1250000,
                // which becomes 125 and is stored as zigzag 250.
                if (unscaled % DECIMAL6F_STEP == 0L && fits(unscaled / DECIMAL6F_STEP, 28)) {
                    return code(DECIMAL6F, zigzag(unscaled / DECIMAL6F_STEP))
                }
            }
            is BigDecimal -> if (value.scale() in 0..3 && value.unscaledValue().bitLength() < 25) {
                // The scale goes in bits 26-27 and the zigzagged unscaled value in bits 0-25.
                // bitLength < 25 keeps the unscaled value within ±2^24, whose zigzag fits 26 bits.
                // For example, 1.5 (unscaled 15, scale 1) gives (1 shl 26) or 30.
                return code(BIG_DECIMAL, (value.scale() shl 26) or (zigzag(value.unscaledValue().toLong()) and 0x3FFFFFF))
            }
            is Double -> if (value == Math.rint(value) && fits(value.toLong(), 28) && !(value == 0.0 && 1 / value < 0)) {
                // Only whole numbers get here. Negative zero is kept out because 1 / -0.0 is
                // negative infinity and this code would decode it as 0.0.
                return code(DOUBLE, zigzag(value.toLong()))
            }
            is String -> if (value.isEmpty()) return code(STRING, 0)
        }
        // Reached by any value that no compact form accepts, including non-empty strings and null;
        // null is then rejected by encodeBytes.
        return encodeBytes(value, context)
    }

    private fun encodeBytes(value: Any?, context: EncodeContext): Int {
        val data: ByteArray
        val tag: Int
        when (value) {
            is Int -> { tag = INT; data = ByteBuffer.allocate(4).putInt(value).array() }
            is Long -> { tag = LONG; data = ByteBuffer.allocate(8).putLong(value).array() }
            is Decimal6f -> { tag = DECIMAL6F; data = ByteBuffer.allocate(8).putLong(value.unscaledValue()).array() }
            is Double -> { tag = DOUBLE; data = ByteBuffer.allocate(8).putDouble(value).array() }
            is BigDecimal -> {
                val unscaled = value.unscaledValue().toByteArray()
                tag = BIG_DECIMAL
                data = ByteBuffer.allocate(4 + unscaled.size).putInt(value.scale()).put(unscaled).array()
            }
            is String -> { tag = STRING; data = value.toByteArray(Charsets.UTF_8) }
            else -> throw NotSupportedException("${value?.javaClass}")
        }
        // The tag byte comes first, so the form is data.size + 1 bytes long; bytes in current past
        // len may be left over from earlier values.
        val bytes = context.ensure(data.size + 1)
        bytes[0] = tag.toByte()
        System.arraycopy(data, 0, bytes, 1, data.size)
        context.len = data.size + 1
        return -1
    }

    fun decode(code: Int): Any? {
        val payload = code and PAYLOAD
        return when (code ushr 28) {
            INT -> unzigzag(payload).toInt()
            LONG -> unzigzag(payload)
            DECIMAL6F -> Decimal6f.valueOfUnscaled(unzigzag(payload) * DECIMAL6F_STEP)
            BOOLEAN -> payload != 0
            // payload ushr 26 gives the scale back from bits 26-27, because payload is already
            // masked to 28 bits.
            BIG_DECIMAL -> BigDecimal.valueOf(unzigzag(payload and 0x3FFFFFF), payload ushr 26)
            DOUBLE -> unzigzag(payload).toDouble()
            // Only the empty string is ever encoded as a code.
            STRING -> ""
            else -> throw NotSupportedException("$code")
        }
    }

    fun decode(bytes: ByteArray, length: Int): Any? {
        // data starts after the tag byte, and bytes past length are ignored.
        val data = ByteBuffer.wrap(bytes, 1, length - 1)
        return when (bytes[0].toInt()) {
            INT -> data.getInt()
            LONG -> data.getLong()
            DECIMAL6F -> Decimal6f.valueOfUnscaled(data.getLong())
            DOUBLE -> data.getDouble()
            BIG_DECIMAL -> {
                val scale = data.getInt()
                // The unscaled bytes start at 5, after one tag byte and the 4-byte scale.
                BigDecimal(BigInteger(bytes, 5, length - 5), scale)
            }
            STRING -> String(bytes, 1, length - 1, Charsets.UTF_8)
            else -> throw NotSupportedException("${bytes[0]}")
        }
    }
}
