/*
 * Shares or reruns a promise-producing function according to a retry rule. exec either returns the
 * stored promise or calls fn again and records the new one. settled runs when that promise settles
 * and updates the pending and rejected flags, and restart clears all three fields. Every entry
 * point is synchronized on the hub, so concurrent callers see one consistent decision.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSPromise

enum class PROMISE_RETRY_RULE {
    /**
     * 仅在上次执行被拒绝后重新执行 fn，成功结果一直复用
     */
    REJECTED,
    /**
     * 执行中的调用共享同一个 Promise，结束后再次调用会重新执行
     */
    NOT_PENDING
}

/**
 * 按规则共享或重新执行 fn 返回的 Promise。
 */
class PromiseHub<T>(private val fn: () -> UTSPromise<T>, private val retryRule: PROMISE_RETRY_RULE) {
    private var _promise: UTSPromise<T>? = null
    private var _pending = false
    private var _rejected = false

    @Synchronized
    fun exec(): UTSPromise<T> {
        val current = this._promise
        // With REJECTED, a stored promise is reused while it is pending and after it succeeds, so
        // fn runs again only after a rejection. With NOT_PENDING, it is reused only while pending:
        // two calls before the first settles share one promise, and a third call after it settles
        // runs fn again.
        val reuse = current != null && when (this.retryRule) {
            PROMISE_RETRY_RULE.REJECTED -> !this._rejected
            PROMISE_RETRY_RULE.NOT_PENDING -> this._pending
        }
        if (reuse) {
            return current!!
        }
        this._pending = true
        this._rejected = false
        val promise = this.fn()
        this._promise = promise
        promise.then(fun(_: T) {
            this.settled(promise, false)
        }, fun(_: Any?) {
            this.settled(promise, true)
        })
        return promise
    }

    @Synchronized
    private fun settled(promise: UTSPromise<T>, rejected: Boolean) {
        // This identity check stops a late settlement of a promise that was replaced by restart or
        // a newer exec from overwriting the current promise's flags.
        if (this._promise === promise) {
            this._pending = false
            this._rejected = rejected
        }
    }

    /**
     * 丢弃已有结果，下次 exec 重新执行 fn
     */
    @Synchronized
    fun restart() {
        this._promise = null
        this._pending = false
        this._rejected = false
    }
}
