// Stand-in for the app host's UTS runtime: UTSJSONObject, UTSObject, UTSArray, _uO, _uA, Object.assign.
package io.dcloud.uts

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/** Base of the runtime's typed objects. */
open class UTSObject

/** Marks an option field that must not be null. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** The declared instance fields of obj's class and its parents below stop, in declaration order. */
internal fun declaredFields(obj: Any, stop: Class<*>): List<Field> {
    val classes = generateSequence(obj.javaClass) { it.superclass }.takeWhile { it != stop && it != Any::class.java }.toList().reversed()
    return classes.flatMap { c ->
        // Captured variables ($name, this$0) are final and not the object's own keys.
        c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !(it.name.contains("$") && Modifier.isFinal(it.modifiers)) }
    }.onEach { it.isAccessible = true }
}

/**
 * A JSON object: a map whose keys also include the fields that subclasses and
 * `object : UTSJSONObject() { var x = ... }` declare.
 */
open class UTSJSONObject {
    private val map = LinkedHashMap<String, Any?>()
    private val fields: Map<String, Field> by lazy { declaredFields(this, UTSJSONObject::class.java).associateBy { it.name } }

    operator fun get(key: String): Any? {
        if (map.containsKey(key)) return map[key]
        return fields[key]?.get(this)
    }

    operator fun set(key: String, value: Any?) {
        val field = fields[key]
        if (field != null) {
            try {
                field.set(this, value)
                map.remove(key)
                return
            } catch (_: IllegalArgumentException) {
            }
        }
        map[key] = value
    }

    fun keys(): List<String> = (fields.keys + map.keys).distinct()

    fun toMap(): UTSMap = UTSMap(keys().map { it to get(it) })

    companion object {
        fun assign(target: UTSJSONObject, vararg sources: UTSJSONObject?): UTSJSONObject {
            sources.forEach { source -> source?.keys()?.forEach { target[it] = source[it] } }
            return target
        }
    }
}

/** The entries of a UTSJSONObject; forEach passes (value, key), in that order. */
class UTSMap(private val entries: List<Pair<String, Any?>>) {
    fun forEach(callback: (value: Any?, key: String) -> Unit) = entries.forEach { callback(it.second, it.first) }
}

object Object {
    fun assign(target: UTSJSONObject, vararg sources: UTSJSONObject?): Any = UTSJSONObject.assign(target, *sources)
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    pairs.forEach { obj[it.first] = it.second }
    return obj
}

fun resolveUTSKeyIterator(obj: UTSJSONObject): Iterable<String> = obj.keys()

/** A JS-like array on an ArrayList. */
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    val length: Number get() = size

    operator fun get(index: Number): E = get(index.toInt())

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun pop(): E? = if (isEmpty()) null else removeAt(size - 1)

    @Suppress("UNCHECKED_CAST")
    fun concat(vararg items: Any?): UTSArray<E> {
        val result = UTSArray(this)
        items.forEach { if (it is Collection<*>) result.addAll(it as Collection<E>) else result.add(it as E) }
        return result
    }

    fun join(separator: String = ","): String = joinToString(separator) { it?.toString() ?: "" }

    fun <R> map(callback: (E) -> R): UTSArray<R> = UTSArray<R>().also { out -> (this as ArrayList<E>).forEach { out.add(callback(it)) } }

    fun filter(predicate: (E) -> Boolean): UTSArray<E> = UTSArray<E>().also { out -> (this as ArrayList<E>).forEach { if (predicate(it)) out.add(it) } }

    fun forEach(callback: (E) -> Unit) = (this as ArrayList<E>).forEach { callback(it) }

    fun forEach(callback: (E, Number) -> Unit) = indices.forEach { callback(get(it), it) }

    fun sort(): UTSArray<E> {
        sortWith(compareBy { it.toString() })
        return this
    }

    fun sort(compareFn: (E, E) -> Number): UTSArray<E> {
        sortWith { a, b -> compareFn(a, b).toInt() }
        return this
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.toList())
