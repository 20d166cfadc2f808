/*
 * Bridges a host-generated caller class to a cloud object and provides the error modal used for
 * retries. internalImportObject builds the InternalUniCloudCloudObject first, then hands it to the
 * caller's constructor by reflection. showRetryModal wraps showModal in a promise that only its
 * success and fail handlers settle.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.showModal
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import java.lang.reflect.Type
import uts.sdk.modules.DCloudUniModal.ShowModalOptions

/**
 * 宿主为每个云对象生成的调用类的基类。
 */
open class InternalUniCloudCloudObjectCaller(val obj: InternalUniCloudCloudObject)

/**
 * 创建 clazz 的实例，包裹一个新的 InternalUniCloudCloudObject。
 */
fun <T : InternalUniCloudCloudObjectCaller> internalImportObject(client: UniCloudUnified, name: String, options: UniCloudImportObjectOptions, clazz: Class<T>): T {
    val obj = InternalUniCloudCloudObject(client, name, options)
    return clazz.getDeclaredConstructor(InternalUniCloudCloudObject::class.java).newInstance(obj)
}

val UTSJSONObjectType: Type = UTSJSONObject::class.java

/**
 * 显示错误弹窗；showRetry 时用户确认则结果为 true。
 */
fun showRetryModal(title: String, content: String, showRetry: Boolean): UTSPromise<Boolean> {
    // The reject callback is ignored and both handlers receive only resolve, so they can only
    // resolve this promise.
    return UTSPromise<Boolean>(fun(resolve, _) {
        showModal(ShowModalOptions(
            title = title,
            content = content,
            showCancel = showRetry,
            confirmText = if (showRetry) "重试" else "确定",
            success = ShowRetryConfirmHandler(resolve, showRetry),
            fail = ShowRetryFailHandler(resolve)
        ))
    })
}
