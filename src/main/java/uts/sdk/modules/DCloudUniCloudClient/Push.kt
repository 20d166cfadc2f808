/*
 * Bridges to the uni-push module by looking up its classes and functions by name at runtime.
 * internalGetPushClientId builds a push options object, sets success and fail callbacks through
 * its set method, and reports either the client id or the error to the caller.
 * internalOnPushMessage wraps each listener, stores the wrapper in OnPushMessageCallbackMap under
 * a new id, and registers it. internalOffPushMessage removes the wrapper by that id and
 * unregisters that same instance.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject

val OnPushMessageCallbackMap: MutableMap<Number, Function<Any>> = mutableMapOf()

/**
 * Starts at -1 and is incremented before use, so the first listener gets id 0, the next 1, and so
 * on.
 */
var onPushMessageCallbackId = -1

// The uni-push module is reached through reflection.
fun internalGetPushClientId(callback: (error: Throwable?, cid: String?) -> Unit) {
    val pushClass = Class.forName("uts.sdk.modules.DCloudUniPush.IndexKt")
    val getPushClientIdOptionsClass = Class.forName("uts.sdk.modules.DCloudUniPush.GetPushClientIdOptions")

    val getPushClientIdMethod = pushClass.getDeclaredMethod("getPushClientId", getPushClientIdOptionsClass)
    val getPushClientIdOptions = getPushClientIdOptionsClass.getDeclaredConstructor().newInstance()

    // The cid is read by calling getCid on the result object through reflection.
    val successCallback = { result: Any ->
        val cid = (result.javaClass.getMethod("getCid").invoke(result)) as String;
        callback(null, cid)
    }
    val failCallback = { result: Throwable ->
        callback(result, null)
    }

    val setMethod = getPushClientIdOptionsClass.getMethod("set", Object::class.java, Object::class.java)
    
    setMethod.invoke(getPushClientIdOptions, "success", successCallback)
    setMethod.invoke(getPushClientIdOptions, "fail", failCallback)
    
    getPushClientIdMethod.invoke(null, getPushClientIdOptions)
}

fun internalOnPushMessage(callback: (type: String, data: UTSJSONObject) -> Unit): Number {
    val pushClass = Class.forName("uts.sdk.modules.DCloudUniPush.IndexKt")
    val onPushMessageMethod = pushClass.getDeclaredMethod("onPushMessage", Function1::class.java)
    onPushMessageCallbackId++
    
    val onPushMessageCallback = { result: Any ->
        val type = result.javaClass.getMethod("getType").invoke(result) as String
        val data = result.javaClass.getMethod("getData").invoke(result) as UTSJSONObject
        callback(type, data)
    }
    // The exact wrapper is kept because unregistering later has to pass the same object that was
    // registered.
    OnPushMessageCallbackMap[onPushMessageCallbackId] = onPushMessageCallback
    
    onPushMessageMethod.invoke(null, onPushMessageCallback)    
    return onPushMessageCallbackId;
}

fun internalOffPushMessage(id: Number) {
    val pushClass = Class.forName("uts.sdk.modules.DCloudUniPush.IndexKt")
    val offPushMessageMethod = pushClass.getDeclaredMethod("offPushMessage", Function1::class.java)
    val onPushMessageCallback = OnPushMessageCallbackMap.remove(id)
    
    offPushMessageMethod.invoke(null, onPushMessageCallback)
}
