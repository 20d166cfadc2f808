// Stand-in for the app host's UTS runtime: UTSPromise, wrapUTSPromise and await, on kotlinx-coroutines.
@file:OptIn(kotlin.experimental.ExperimentalTypeInference::class)

package io.dcloud.uts

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Carries a rejection reason that is not a Throwable through a coroutine. */
class UTSPromiseRejection(val reason: Any?) : Exception(reason?.toString())

private fun reasonOf(e: Throwable): Any? = if (e is UTSPromiseRejection) e.reason else e

/**
 * A promise that settles once. Handlers run when it settles, or at once when added later; a handler
 * that returns a UTSPromise is followed, and an exception thrown in an executor or handler rejects.
 */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var state = 0 // 0 pending, 1 fulfilled, 2 rejected
    private var value: Any? = null
    private val handlers = mutableListOf<() -> Unit>()

    init {
        try {
            executor({ settle(1, it) }, { settle(2, it) })
        } catch (e: Throwable) {
            settle(2, reasonOf(e))
        }
    }

    private fun settle(newState: Int, v: Any?) {
        if (newState == 1 && v is UTSPromise<*>) {
            v.subscribe({ settle(1, it) }, { settle(2, it) })
            return
        }
        val toRun: List<() -> Unit>
        synchronized(this) {
            if (state != 0) return
            state = newState
            value = v
            toRun = handlers.toList()
            handlers.clear()
        }
        toRun.forEach { it() }
    }

    private fun subscribe(onFulfilled: (Any?) -> Unit, onRejected: (Any?) -> Unit) {
        val run = { if (state == 1) onFulfilled(value) else onRejected(value) }
        synchronized(this) {
            if (state == 0) {
                handlers.add(run)
                return
            }
        }
        run()
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <R> chain(onFulfilled: ((Any?) -> Any?)?, onRejected: ((Any?) -> Any?)?): UTSPromise<R> {
        return UTSPromise { resolve, reject ->
            subscribe({ v ->
                if (onFulfilled == null) resolve(v as R) else try { resolve(onFulfilled(v) as R) } catch (e: Throwable) { reject(reasonOf(e)) }
            }, { r ->
                if (onRejected == null) reject(r) else try { resolve(onRejected(r) as R) } catch (e: Throwable) { reject(reasonOf(e)) }
            })
        }
    }

    @Suppress("UNCHECKED_CAST")
    @OverloadResolutionByLambdaReturnType
    @JvmName("thenPromise")
    fun <R> then(onFulfilled: (T) -> UTSPromise<R>): UTSPromise<R> = chain(onFulfilled as (Any?) -> Any?, null)

    @Suppress("UNCHECKED_CAST")
    @OverloadResolutionByLambdaReturnType
    fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = chain(onFulfilled as (Any?) -> Any?, null)

    /** A handler that suspends; its overload also makes the compiler choose the ones above by the lambda's return type. */
    @Suppress("UNCHECKED_CAST")
    @JvmName("thenSuspend")
    fun <R> then(onFulfilled: suspend (T) -> UTSPromise<R>): UTSPromise<R> = chain({ v -> launchPromise<R> { onFulfilled(v as T) } }, null)

    @Suppress("UNCHECKED_CAST")
    fun <R, E> then(onFulfilled: (T) -> R, onRejected: ((Nothing) -> E?)?): UTSPromise<R> =
        chain(onFulfilled as (Any?) -> Any?, onRejected as ((Any?) -> Any?)?)

    /** `then<R, E>(onFulfilled)`: the one-handler form with explicit type arguments. */
    @Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    @kotlin.internal.LowPriorityInOverloadResolution
    @JvmName("thenTyped")
    fun <R, E> then(onFulfilled: (T) -> R?): UTSPromise<R> = chain(onFulfilled as (Any?) -> Any?, null)

    @Suppress("UNCHECKED_CAST")
    fun <R> then2(onFulfilled: (T) -> UTSPromise<R>): UTSPromise<R> = chain(onFulfilled as (Any?) -> Any?, null)

    companion object {
        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise { resolve, _ -> resolve(value) }
        fun <T> reject(reason: Any?): UTSPromise<T> = UTSPromise { _, reject -> reject(reason) }
    }
}

/** `then(fun(): R)`: a handler that ignores the value. */
fun <T, R> UTSPromise<T>.then(onFulfilled: () -> R): UTSPromise<R> = chain({ onFulfilled() }, null)

@JvmName("awaitPromise")
suspend fun <T> await(promise: UTSPromise<T>): T = promise.await()

@Suppress("UNCHECKED_CAST")
suspend fun <T> UTSPromise<T>.await(): T = suspendCancellableCoroutine { cont ->
    chain<Any?>({ cont.resume(it as T) }, { cont.resumeWithException(it as? Throwable ?: UTSPromiseRejection(it)) })
}

private fun <T> launchPromise(block: suspend () -> Any?): UTSPromise<T> = UTSPromise { resolve, reject ->
    @Suppress("UNCHECKED_CAST")
    CoroutineScope(Dispatchers.Unconfined).launch {
        try {
            resolve(block() as T)
        } catch (e: Throwable) {
            reject(reasonOf(e))
        }
    }
}

@OverloadResolutionByLambdaReturnType
@JvmName("wrapUTSPromiseOfPromise")
fun <T> wrapUTSPromise(block: suspend () -> UTSPromise<T>): UTSPromise<T> = launchPromise(block)

@OverloadResolutionByLambdaReturnType
fun <T> wrapUTSPromise(block: suspend () -> Any?): UTSPromise<T> = launchPromise(block)

@JvmName("wrapUTSPromiseNow")
fun <T> wrapUTSPromise(block: () -> UTSPromise<T>): UTSPromise<T> = launchPromise { block() }
