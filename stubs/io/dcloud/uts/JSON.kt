// Stand-in for the app host's UTS runtime: JSON (on Gson), console, Date, UTSAndroid, UTSError,
// UTSRegExp, number and string helpers, encodeURIComponent.
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type
import java.net.URLEncoder

object JSON {
    private val gson = Gson()

    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> out.append(gson.toJson(value))
            is Number, is Boolean -> out.append(numberText(value))
            is UTSJSONObject -> writeObject(out, value.keys().map { it to value[it] })
            is Map<*, *> -> writeObject(out, value.entries.map { it.key.toString() to it.value })
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, item -> if (i > 0) out.append(','); write(out, item) }
                out.append(']')
            }
            is Array<*> -> write(out, value.toList())
            is Function<*> -> out.append("null")
            else -> writeObject(out, declaredFields(value, Any::class.java).map { it.name to it.get(value) })
        }
    }

    private fun writeObject(out: StringBuilder, entries: List<Pair<String, Any?>>) {
        out.append('{')
        entries.filter { it.second !is Function<*> }.forEachIndexed { i, (k, v) ->
            if (i > 0) out.append(',')
            out.append(gson.toJson(k)).append(':')
            write(out, v)
        }
        out.append('}')
    }

    /** Parses to UTSJSONObject, UTSArray, Number, String, Boolean or null. */
    fun parse(text: String): Any? = fromElement(JsonParser.parseString(text))

    private fun fromElement(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        e.isJsonObject -> UTSJSONObject().also { o -> e.asJsonObject.entrySet().forEach { o[it.key] = fromElement(it.value) } }
        e.isJsonArray -> UTSArray<Any?>().also { a -> e.asJsonArray.forEach { a.add(fromElement(it)) } }
        e.asJsonPrimitive.isNumber -> toNumber(e.asBigDecimal.toDouble())
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        else -> e.asString
    }

    /** Parses into the given type; UTSJSONObject and untyped targets take the plain form. */
    @Suppress("UNCHECKED_CAST")
    fun <T> parse(text: String, type: Type): T? {
        if (type == UTSJSONObject::class.java || type == Any::class.java) return parse(text) as T?
        return gson.fromJson<T>(text, type)
    }

    inline fun <reified T> parseType(text: String): T? = parse<T>(text, UTSAndroid.getGenericType<T>())
}

internal fun toNumber(d: Double): Number =
    if (d % 1.0 == 0.0 && Math.abs(d) < 9.0E15) (if (d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else d.toLong()) else d

internal fun numberText(value: Any): String =
    if (value is Number) toNumber(value.toDouble()).toString() else value.toString()

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = System.err.println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object UTSAndroid {
    /** The JS typeof of a value. */
    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }

    inline fun <reified T> getGenericType(): Type = object : com.google.gson.reflect.TypeToken<T>() {}.type

    inline fun <reified T> getGenericClassName(): String = com.google.gson.reflect.TypeToken.get(getGenericType<T>()).rawType.name
}

open class UTSError(message: String) : Exception(message)

class UTSRegExp(pattern: String, flags: String) {
    /**
     * Only the i and g flags are read; others, such as m or s, are ignored, whereas a JS RegExp
     * honours them.
     */
    val regex = Regex(pattern, if (flags.contains("i")) setOf(RegexOption.IGNORE_CASE) else emptySet())
    val global = flags.contains("g")
}

fun String.replace(regExp: UTSRegExp, replacement: String): String =
    if (regExp.global) regExp.regex.replace(this, replacement) else regExp.regex.replaceFirst(this, replacement)

fun String.toUpperCase(): String = uppercase()

fun String.split(separator: String): UTSArray<String> = UTSArray(split(separator, ignoreCase = false))

/**
 * Only end is clamped to the length; a negative start, or a start greater than end, throws,
 * whereas JS substring clamps and swaps them.
 */
fun String.substring(start: Number, end: Number): String = subSequence(start.toInt(), minOf(end.toInt(), length)).toString()

/**
 * URLEncoder also escapes ! ' ( ) ~, which encodeURIComponent leaves as they are.
 */
fun encodeURIComponent(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/**
 * A fractional number prints in base 10 whatever the radix, whereas JS writes fractions in the
 * given radix.
 */
fun Any?.toString(radix: Number): String =
    if (this is Number && (this.toDouble() % 1.0 == 0.0)) java.lang.Long.toString(this.toLong(), radix.toInt()) else this.toString()

fun numberEquals(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = toNumber(this.toDouble() + other.toDouble())

operator fun Number.plus(other: String): String = numberText(this) + other

operator fun Number.times(other: Number): Number = toNumber(this.toDouble() * other.toDouble())

operator fun Number.inc(): Number = this + 1
