/*
 * Reads a stream of JSON arrays one row at a time and turns each element into a typed value,
 * following a fixed list of column types. The caller calls next() to move the shared Jackson
 * parser to the first element of the next top-level array, then read() to walk that array's
 * elements. Each element goes to a per-column TypeConverter, picked once at construction according
 * to the client version. A converter accepts its own token plus some alternative tokens, and JSON
 * null is accepted in every column. Numbers that end up as BigDecimal are checked for range and
 * scale in the companion object.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

import java.io.Reader
import java.math.BigDecimal

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

import org.decimal4j.immutable.Decimal6f

class ArrayJsonReader(
        private val arrayTypes: Array<OlapDataTypes>,
        reader: Reader,
        clientVersion: Int = 3) {

    private val parser = JsonHelper.defaultFactory.createParser(reader)
    /**
     * Converters are built once per column. Version 1 differs from version 3 only for string
     * columns: V1 returns the raw string, while V3 also accepts integers and parses "n:text"
     * strings. Any other version throws during construction.
     */
    private val converters: Array<TypeConverter> = Array(arrayTypes.size) {
        when (clientVersion) {
            1 -> TypeConverter.getConverterV1(arrayTypes[it])
            3 -> TypeConverter.getConverter(arrayTypes[it])
            else -> throw RuntimeException()
        }
    }

    /**
     * Holds the first element token found by next(); read() starts from it, and null means there
     * are no more rows.
     */
    private var currentToken:JsonToken? = null

    /**
     * Call this before each read(). It returns false only when the input ends cleanly before
     * another START_ARRAY.
     */
    operator fun next(): Boolean {
        currentToken = moveToFirstElement()
        return currentToken != null
    }

    /**
     * Fills values in column order and requires exactly one element per column. For example, with
     * types [int32, string] under V3, the row [5, "2:ab"] gives [5, IntStringPair(2, "ab")].
     */
    fun read(values: Array<Any?>): Boolean {
        require(values.size == arrayTypes.size)

        if (currentToken == null) {
            return false
        }
        var token = currentToken
        for (index in 0..arrayTypes.lastIndex) {
            // A missing element (END_ARRAY too early) or a nested array or object lands here.
            if (token == null || !token.isScalarValue) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_1, arrayTypes.size, index)
            }

            val converter = converters[index]
            // A token is converted if it matches the converter's tokenId or its extra supported
            // tokens. So a decimal column takes float, int and string tokens, because its tokenId
            // is VALUE_NUMBER_FLOAT.
            if (token.id() == converter.tokenId || converter.isSupportToken(token)) {
                try {
                    values[index] = converter.convert(parser)
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(Res.ArrayJsonReaderException_2, ex, index, converter.typeName, ex.message)
                }
            } else {
                // Any other token is rejected unless it is JSON null, which is stored as null.
                if (token != JsonToken.VALUE_NULL) {
                    throw Res.getRuntimeException(Res.ArrayJsonReaderException_3, index, converter.typeName)
                }
                values[index] = null
            }

            // Advancing after every column leaves the parser on the token after the last expected
            // element.
            token = parser.nextToken()
        }

        // A row with more elements than columns fails here, because that token is then a value,
        // not END_ARRAY.
        if (token != null && token == JsonToken.END_ARRAY) {
            return true
        }

        throw Res.getRuntimeException(Res.ArrayJsonReaderException_4, arrayTypes.size)
    }

    /**
     * Expects a START_ARRAY followed by a scalar element. Anything else between rows throws,
     * including an empty array, where END_ARRAY follows START_ARRAY and is not scalar. Input that
     * ends after START_ARRAY also throws.
     */
    private fun moveToFirstElement(): JsonToken?  {
        var arrayStartTag = false
        var token = parser.nextToken()
        while (token != null) {
            when {
                token === JsonToken.START_ARRAY && !arrayStartTag -> {
                    arrayStartTag = true
                    token = parser.nextToken()
                }
                token.isScalarValue && arrayStartTag -> return token
                else -> throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
            }
        }
        if (!arrayStartTag) {
            return null
        }
        throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
    }

    private abstract class TypeConverter {
        abstract fun isSupportToken(token: JsonToken): Boolean
        abstract val tokenId:Int
        abstract val typeName:String
        abstract fun convert(parser: JsonParser): Any?

        companion object {
            // The converters keep no per-row state, so one instance of each is shared by every
            // reader.
            private val Decimal = DecimalConverter()
            private val Int32 = Int32Converter()
            private val Object = ObjectConverter()
            private val StringV3 = StringConverterV3()
            private val StringV1 = StringConverterV1()

            fun getConverter(type: OlapDataTypes) = when (type) {
                OlapDataTypes.decimal -> Decimal
                OlapDataTypes.int32 -> Int32
                OlapDataTypes.string -> StringV3
                OlapDataTypes.`object` -> Object
                else -> throw NotSupportedException()
            }

            fun getConverterV1(type: OlapDataTypes) = when (type) {
                OlapDataTypes.decimal -> Decimal
                OlapDataTypes.int32 -> Int32
                OlapDataTypes.string -> StringV1
                OlapDataTypes.`object` -> Object
                else -> throw NotSupportedException()
            }

            // Parses the text exactly and then applies the range and scale checks from
            // checkInScope.
            internal fun convertToBigDecimal(str: String): BigDecimal {
                return BigDecimal(str).apply { checkInScope(this) }
            }
        }
    }

    private class StringConverterV1 : TypeConverter() {

        override val tokenId: Int = JsonToken.VALUE_STRING.id()
        override val typeName: String = "string"
        override fun isSupportToken(token: JsonToken): Boolean = token == JsonToken.VALUE_STRING

        override fun convert(parser: JsonParser): Any? {
            return parser.valueAsString
        }
    }

    private class StringConverterV3 : TypeConverter() {

        override val tokenId: Int = JsonToken.VALUE_STRING.id()
        override val typeName: String = "string"
        override fun isSupportToken(token: JsonToken): Boolean {
            return when (token) {
                JsonToken.VALUE_NUMBER_INT -> true
                JsonToken.VALUE_STRING -> true
                else -> false
            }
        }

        override fun convert(parser: JsonParser): Any? {
            // A numeric token becomes an Int. A string token becomes an IntStringPair.
            return when (parser.currentToken) {
                JsonToken.VALUE_NUMBER_INT -> {
                    parser.intValue
                }
                JsonToken.VALUE_STRING -> {
                    NumberStringParser.parse(parser.valueAsString)
                }
                else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, parser.currentToken.asString())
            }
        }
    }

    // Parses strings of the form "<digits>:<text>" into the number and the text after the colon
    private object  NumberStringParser {
        /**
         * Reads digits up to the first colon. For example, "12:ab" gives (12, "ab"), "7:" gives
         * (7, "") and ":x" gives (0, "x"). A non-digit before the colon raises exception 6, and a
         * string with no colon raises exception 7. A digit run long enough to wrap to a negative
         * Int fails the require.
         */
        fun parse(str: String): IntStringPair {

            require(!str.isEmpty())

            var colonIndex = -1
            var number = 0
            loop@ for ((i, c) in str.withIndex()) {
                when (c) {
                    in '0'..'9' -> {
                        number = number * 10 + (c - '0')
                        continue@loop
                    }
                    ':' -> {
                        colonIndex = i
                        break@loop
                    }
                    else -> throw Res.getRuntimeException(Res.ArrayJsonReaderException_6, str)
                }
            }

            if (colonIndex < 0) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_7, str)
            }
            require(number >= 0)
            // Everything after the first colon is kept, including any further colons.
            return if (colonIndex  == str.length - 1) IntStringPair(number, "") else IntStringPair(number, str.substring(colonIndex + 1))
        }
    }

    private class Int32Converter : TypeConverter() {

        override val tokenId: Int = JsonToken.VALUE_NUMBER_INT.id()
        override val typeName: String = "int32"

        override fun isSupportToken(token: JsonToken): Boolean = token == JsonToken.VALUE_NUMBER_INT

        override fun convert(parser: JsonParser): Any? {
            // Jackson throws if the number does not fit in an Int, and read() wraps that error
            // with the column index.
            return parser.intValue
        }
    }

    private class DecimalConverter : TypeConverter() {

        override val tokenId: Int = JsonToken.VALUE_NUMBER_FLOAT.id()
        override val typeName: String = "decimal"

        override fun isSupportToken(token: JsonToken) = token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING

        override fun convert(parser: JsonParser): Any? {
            // Converts the token's text, whether int, float or string, into a fixed six-decimal
            // value.
            return Decimal6f.valueOf(parser.getValueAsString(null))
        }
    }

    private class ObjectConverter : TypeConverter() {
        override val tokenId: Int = JsonToken.VALUE_NUMBER_FLOAT.id()
        override val typeName: String = "object"
        override fun isSupportToken(token: JsonToken): Boolean {

            return token == JsonToken.VALUE_NUMBER_INT
                || token == JsonToken.VALUE_STRING
                || token == JsonToken.VALUE_TRUE
                || token == JsonToken.VALUE_FALSE
        }

        override fun convert(parser: JsonParser): Any? {
            // Integers are narrowed to Int when they fit, so 5 becomes Int while 3000000000 stays
            // Long. Floats go through checkFractional. If that throws NumberFormatException, the
            // string is parsed again as a checked BigDecimal.
            return when (parser.currentToken) {
                JsonToken.VALUE_NUMBER_INT -> {
                    val value = parser.longValue
                    if (value in Int.MIN_VALUE..Int.MAX_VALUE) {
                        value.toInt()
                    } else {
                        value
                    }
                }
                JsonToken.VALUE_STRING -> parser.valueAsString
                JsonToken.VALUE_NUMBER_FLOAT -> {
                    val str = parser.getValueAsString(null)
                    try {
                        checkFractional(str)
                    } catch (e: NumberFormatException) {
                        convertToBigDecimal(str)
                    }
                }
                JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> parser.booleanValue
                else -> throw NotSupportedException()
            }
        }

        /**
         * Looks for the dot from index 1 onward, then for an exponent at or after the dot; an
         * exponent form always becomes BigDecimal. Otherwise the fractional digits are counted:
         * for "12.3456789" the dot is at 2, so 10-2-1=7 digits gives BigDecimal, while "1.25" has
         * 2 digits and gives Decimal6f.
         */
        private fun checkFractional(str: String): Any? {
            val maybeDot = str.indexOf(".", 1)
            val maybeE = str.indexOf("E", maybeDot, true)

            if (maybeE >= 0) {
                return convertToBigDecimal(str)
            }
            val fractionalPart = str.length - maybeDot - 1
            return if (fractionalPart <= 6) {
                Decimal6f.valueOf(str)
            } else {
                convertToBigDecimal(str)
            }
        }
    }

    companion object {
        /**
         * These bounds appear only in the error message; the range that is actually enforced comes
         * from OperateUtils.isInScope.
         */
        val MaxDecimal = BigDecimal(Long.MAX_VALUE)
        val MinDecimal = BigDecimal(Long.MIN_VALUE)
        /**
         * The largest fraction-digit count allowed for BigDecimal results.
         */
        private const val MaxScale = 15

        /**
         * Throws NotSupported when the value is out of scope or has more than 15 fraction digits.
         * For example, 0.1234567890123456 has scale 16 and is rejected.
         */
        private fun checkInScope(value: BigDecimal) {
            if (!OperateUtils.isInScope(value)) {
                throw Res.getNotSupportedException(Res.ArrayJsonReaderException_8, MinDecimal, MaxDecimal, value)
            }
            if (value.scale() > MaxScale) {
                throw Res.getNotSupportedException(Res.ArrayJsonReaderException_9, MaxScale, value)
            }
        }
    }
}
