// Stand-in for the maker's Fel fork (kd.olap.fel): the value helpers the olap code calls.
// Decimal arithmetic stays decimal (served Fel would turn it into Double).
package kd.olap.fel.common

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kd.bos.olapServer.common.undefined

import org.decimal4j.api.DecimalArithmetic
import org.decimal4j.immutable.Decimal6f
import org.decimal4j.scale.Scales

object OperateUtils {
    private const val MaxScale = 15
    private val LongMin = BigDecimal.valueOf(Long.MIN_VALUE)
    private val LongMax = BigDecimal.valueOf(Long.MAX_VALUE)
    private val checked: DecimalArithmetic = Scales.getScaleMetrics(6).defaultCheckedArithmetic

    /** Null and undefined count as zero; other non-numbers are refused. */
    private fun toBigDecimal(v: Any?): BigDecimal = when (v) {
        null, undefined -> BigDecimal.ZERO
        is BigDecimal -> v
        is Decimal6f -> v.toBigDecimal()
        is Int, is Long, is Short, is Byte -> BigDecimal.valueOf((v as Number).toLong())
        is BigInteger -> BigDecimal(v)
        is Number -> BigDecimal(v.toString())
        is String -> if (v.isBlank()) BigDecimal.ZERO else BigDecimal(v)
        else -> throw IllegalArgumentException("not a number: " + v.javaClass.name)
    }

    private fun isNumeric(v: Any?) = v is Number

    fun valueEquals(a: Any?, b: Any?): Boolean {
        val aNull = a == null || a === undefined
        val bNull = b == null || b === undefined
        if (aNull || bNull) return aNull && bNull
        if (isNumeric(a) && isNumeric(b)) return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0
        return a == b
    }

    fun isDefaultValue(v: Any?): Boolean = when (v) {
        null, undefined -> true
        is Int -> v == 0
        is Long -> v == 0L
        is Decimal6f -> v.isZero
        is BigDecimal -> v.signum() == 0
        is BigInteger -> v.signum() == 0
        is Number -> v.toDouble() == 0.0
        is String -> v.isEmpty()
        else -> false
    }

    fun add(a: Any?, b: Any?): Any? {
        if (a == null || a === undefined) return b
        if (b == null || b === undefined) return a
        if ((a is Int || a is Long) && (b is Int || b is Long)) {
            val x = (a as Number).toLong()
            val y = (b as Number).toLong()
            val r = x + y
            // overflow when both signs differ from the result's
            return if (((x xor r) and (y xor r)) < 0) BigDecimal.valueOf(x).add(BigDecimal.valueOf(y)) else r
        }
        if ((a is Decimal6f || a is Int || a is Long) && (b is Decimal6f || b is Int || b is Long)) {
            return try {
                Decimal6f.valueOfUnscaled(checked.add(toDecimal6f(a).unscaledValue(), toDecimal6f(b).unscaledValue()))
            } catch (ex: ArithmeticException) {
                toBigDecimal(a).add(toBigDecimal(b))
            }
        }
        return toBigDecimal(a).add(toBigDecimal(b))
    }

    private fun toDecimal6f(v: Any): Decimal6f = if (v is Decimal6f) v else Decimal6f.valueOf((v as Number).toLong())

    fun plus(v: Any?): Any = if (v == null || v === undefined) 0L else v

    fun negate(v: Any?): Any = when (v) {
        null, undefined -> 0L
        is Int -> if (v == Int.MIN_VALUE) -(v.toLong()) else -v
        is Long -> if (v == Long.MIN_VALUE) BigDecimal.valueOf(v).negate() else -v
        is Decimal6f -> if (v.unscaledValue() == Long.MIN_VALUE) v.toBigDecimal().negate() else v.negate()
        is BigDecimal -> v.negate()
        is BigInteger -> v.negate()
        is Double -> -v
        is Float -> -v
        else -> toBigDecimal(v).negate()
    }

    fun isInScope(v: BigDecimal): Boolean = v >= LongMin && v <= LongMax

    fun div(a: Any?, b: Any?): Any? {
        val divisor = toBigDecimal(b)
        if (divisor.signum() == 0) throw ArithmeticException("Division by zero")
        val r = toBigDecimal(a).divide(divisor, MaxScale, RoundingMode.HALF_UP).stripTrailingZeros()
        return if (r.scale() < 0) r.setScale(0) else r
    }
}
