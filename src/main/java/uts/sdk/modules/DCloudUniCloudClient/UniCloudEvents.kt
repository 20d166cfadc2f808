/*
 * Provides the event plumbing for cloud responses, token refreshes and need-login notices, plus
 * uni-id token storage and the client info sent with calls. EventEmitter keeps a listener list per
 * name under its own lock. emit copies the list under the lock and calls the listeners outside it,
 * so a listener may add or remove listeners without a ConcurrentModificationException. The
 * need-login emitter is a lateinit global, so initNeedLogin must run before it is read.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.UTSJSONObject

/**
 * 按事件名分发事件。
 */
open class EventEmitter<T> {
    private val _listeners = mutableMapOf<String, MutableList<(event: T) -> Unit>>()

    @Synchronized
    fun on(name: String, listener: (event: T) -> Unit) {
        this._listeners.getOrPut(name) { mutableListOf() }.add(listener)
    }

    @Synchronized
    fun off(name: String, listener: (event: T) -> Unit) {
        // Removal goes by equality, so the same lambda instance passed to on must be passed here;
        // a new lambda with the same body removes nothing.
        this._listeners[name]?.remove(listener)
    }

    fun emit(name: String, event: T) {
        val listeners = synchronized(this) { this._listeners[name]?.toList() ?: listOf() }
        listeners.forEach { it(event) }
    }
}

/**
 * 响应事件：type 为 cloudobject 或 clientdb，content 为结果或错误。
 */
open class UniCloudResponseEvent(open var type: String, open var name: String, open var content: Any?)

open class UniCloudRefreshTokenEvent(open var token: String, open var tokenExpired: Number)

open class LoginStatusError(open var code: String, open var msg: String)

const val RESPONSE_NEED_LOGIN_EVENT_NAME = "needLogin"

/**
 * 需要重新登录的通知，由 initNeedLogin 创建。
 */
lateinit var responseNeedLoginEventEmitter: EventEmitter<LoginStatusError>

/**
 * 创建需要登录事件的发射器，只创建一次。
 */
fun initNeedLogin() {
    // Guards against replacing the emitter and losing listeners that are already registered.
    if (!::responseNeedLoginEventEmitter.isInitialized) {
        responseNeedLoginEventEmitter = EventEmitter()
    }
}

/**
 * 需要用户重新登录的 token 错误码。
 */
val UNI_ID_CLOUD_OBJECT_ERR: Set<String> = setOf("uni-id-token-expired", "uni-id-check-token-failed", "uni-id-token-not-exist")
/**
 * Client database errors add TOKEN_INVALID to the three cloud-object codes, giving four codes in
 * all.
 */
val UNI_ID_CLIENT_DB_ERR: Set<String> = UNI_ID_CLOUD_OBJECT_ERR + "TOKEN_INVALID"

internal fun <T> Set<T>.has(value: T): Boolean = this.contains(value)

const val UNI_ID_TOKEN_KEY = "uni_id_token"
const val UNI_ID_TOKEN_EXPIRED_KEY = "uni_id_token_expired"

fun setUniIdToken(token: String, tokenExpired: Number) {
    setStorageSync(UNI_ID_TOKEN_KEY, token)
    setStorageSync(UNI_ID_TOKEN_EXPIRED_KEY, tokenExpired)
}

/**
 * 自定义客户端信息，随每次调用发送。
 */
var customClientInfo: UTSJSONObject = UTSJSONObject()
