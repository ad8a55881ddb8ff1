/*
 * Implements the numeric helpers shared by the Fel and JavaScript bindings: conversion to
 * BigDecimal, absolute value, an emptiness test, HALF_UP rounding, and division with a fallback.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

import org.decimal4j.immutable.Decimal6f

internal object ScriptBuiltin {
    /**
     * Holds the same name that the Fel functions read from the context and that the JavaScript
     * wrappers call through.
     */
    const val builtin: String = "__builtin__"

    fun decimal(value: Any?): Any {
        return when (value) {
            // Null and undefined become zero. Float and Double go through toString, so 0.1 yields
            // BigDecimal 0.1 rather than its binary expansion. Strings use the blank-tolerant
            // parser below, and unsupported types throw.
            null, undefined -> BigDecimal.ZERO
            is BigDecimal -> value
            is Decimal6f -> value.toBigDecimal()
            is Int -> BigDecimal.valueOf(value.toLong())
            is Long -> BigDecimal.valueOf(value)
            is Float -> BigDecimal(value.toString())
            is Double -> BigDecimal(value.toString())
            is String -> value.toBigDecimal()

            is BigInteger -> BigDecimal(value)
            else -> throw (Res.getRuntimeException(Res.ScriptBuiltinException_1, value.javaClass, value))
        }
    }

    fun abs(value: Any?): Any? {
        // Types not listed here, including null and String, come back unchanged.
        return when (value) {
            is BigDecimal -> value.abs()
            is Decimal6f -> value.abs()
            is Int -> Math.abs(value)
            is Long -> Math.abs(value)
            is Float -> Math.abs(value)
            is Double -> Math.abs(value)
            is BigInteger -> value.abs()
            else -> value
        }
    }

    fun isEmpty(value: Any?): Boolean {
        // equals catches the boxed zeros, so 0, 0L, 0f and 0.0 all count as empty. BigDecimal is
        // compared with compareTo, so 0.00 also counts as empty despite its different scale.
        if (value == null || value == 0 || value == 0L || value == undefined || value == 0f || value == 0.0) {
            return true
        }

        return when (value) {
            is Decimal6f -> value.isZero()
            is String -> value.isEmpty()
            is BigDecimal -> BigDecimal.ZERO.compareTo(value) == 0
            is BigInteger -> BigInteger.ZERO.compareTo(value) == 0
            else -> false
        }
    }

    fun round(value: Any?, digits: Int): Any? {
        // Every number except Decimal6f comes back as a BigDecimal. The toString route matters:
        // Double 1.005 rounded to 2 digits gives 1.01, where its exact binary value would give
        // 1.00. Int 7 with 2 digits gives 7.00, and types not listed pass through unchanged.
        return when (value) {
            is BigDecimal -> value.setScale(digits, RoundingMode.HALF_UP)
            is Decimal6f -> value.round(digits, RoundingMode.HALF_UP)
            is Int -> BigDecimal.valueOf(value.toLong())
                .setScale(digits, RoundingMode.HALF_UP)

            is Long -> BigDecimal.valueOf(value)
                .setScale(digits, RoundingMode.HALF_UP)

            is Float -> BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP)
            is Double -> BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP)
            is BigInteger -> BigDecimal(value).setScale(digits, RoundingMode.HALF_UP)
            else -> value
        }
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? {
        // When OperateUtils.isDefaultValue reports right as a default value, the fallback is
        // returned and no division happens.
        return if (OperateUtils.isDefaultValue(right)) {
            valueOnRightIsZero
        } else OperateUtils.div(left, right)
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? {
        return if (OperateUtils.isDefaultValue(right)) {
            valueOnRightIsZero
        } else round(OperateUtils.div(left, right), digits)
    }

    // Blank strings count as zero instead of failing to parse.
    private fun String.toBigDecimal(): BigDecimal {
        return if (this.isBlank()) BigDecimal.ZERO else BigDecimal(this)
    }
}
