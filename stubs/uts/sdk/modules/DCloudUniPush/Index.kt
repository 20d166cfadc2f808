// Stand-in for the app host's push module, under the names Push.kt loads by reflection: it hands
// out a client id it makes and delivers the pushes that its caller (the host) hands it.
package uts.sdk.modules.DCloudUniPush

import io.dcloud.uts.UTSJSONObject
import java.util.UUID

class GetPushClientIdSuccess(val cid: String)

class OnPushMessageCallbackResult(val type: String, val data: UTSJSONObject)

/** Options that take their callbacks by name: "success" and "fail". */
class GetPushClientIdOptions {
    var success: ((GetPushClientIdSuccess) -> Unit)? = null
    var fail: ((Throwable) -> Unit)? = null

    @Suppress("UNCHECKED_CAST")
    fun set(key: Any, value: Any) {
        // A complete key is ignored here, though the host's options take one.
        when (key) {
            "success" -> success = value as (GetPushClientIdSuccess) -> Unit
            "fail" -> fail = value as (Throwable) -> Unit
        }
    }
}

/**
 * A random UUID fixed for the process, not one issued by a push service.
 */
private val clientId = UUID.randomUUID().toString()
private val callbacks = mutableListOf<(OnPushMessageCallbackResult) -> Unit>()

/** false: the push service is not set up for the app, and getPushClientId fails. */
var pushEnabled = true

fun getPushClientId(options: GetPushClientIdOptions) {
    if (pushEnabled) options.success?.invoke(GetPushClientIdSuccess(clientId))
    else options.fail?.invoke(IllegalStateException("getPushClientId:fail push is not enabled"))
}

fun onPushMessage(callback: (OnPushMessageCallbackResult) -> Unit) = synchronized(callbacks) { callbacks.add(callback) }

fun offPushMessage(callback: ((OnPushMessageCallbackResult) -> Unit)?) = synchronized(callbacks) { callbacks.remove(callback) }

/** The host's part: a push arrives and goes to every registered callback. */
fun receivePush(type: String, data: UTSJSONObject) = synchronized(callbacks) { callbacks.toList() }.forEach { it(OnPushMessageCallbackResult(type, data)) }
