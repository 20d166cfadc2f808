/*
 * Defines the error type every client operation fails with, the error codes, their default
 * messages, and two ways to build an error. code and errCode start as the same value, and errMsg
 * starts as the exception message. requestId and detail are filled only by the options form of
 * createUniCloudError. The secure-network form tags the error with the subject uni-secure-network.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.DCloudUniSecureNetwork.SecureNetworkFail

/**
 * Keys and values are identical, so ERROR_CODE["X"] yields the code string X. An unknown key gives
 * null, and the callers' cast to String then fails.
 */
val ERROR_CODE: Map<String, String> = mapOf(
    "SYSTEM_ERROR" to "SYSTEM_ERROR",
    "PARAM_REQUIRED" to "PARAM_REQUIRED",
    "INVALID_PARAM" to "INVALID_PARAM",
    "NETWORK_ERROR" to "NETWORK_ERROR",
    "UPLOAD_FAILED" to "UPLOAD_FAILED"
)

val ERROR_MESSAGE: Map<String, String> = mapOf(
    "SYSTEM_ERROR" to "System error",
    "PARAM_REQUIRED" to "Parameter required",
    "INVALID_PARAM" to "Invalid parameter",
    "NETWORK_ERROR" to "Network error",
    "UPLOAD_FAILED" to "Upload failed"
)

/**
 * 安全网络模块的 errSubject
 */
const val subject = "uni-secure-network"

/**
 * uniCloud 错误：code 为字符串或数字。
 */
open class UniCloudError(
    message: String,
    open var code: Any,
    open var subject: String? = null
) : Exception(message) {
    open var errMsg: String = message
    open var errCode: Any = code
    open var requestId: String? = null
    open var detail: Any? = null
}

/**
 * options 可带 requestId 与 detail。
 */
fun createUniCloudError(message: String, errCode: Any, options: UTSJSONObject? = null, errSubject: String? = null): UniCloudError {
    val error = UniCloudError(message, errCode, errSubject)
    // A requestId that is not a String fails this cast. A missing key or null options leaves it
    // null.
    error.requestId = options?.get("requestId") as String?
    error.detail = options?.get("detail")
    return error
}

/**
 * 安全网络模块的失败转为 UniCloudError。
 */
fun createUniCloudError(err: SecureNetworkFail): UniCloudError {
    // requestId and detail stay null on this path.
    return UniCloudError(err.errMsg, err.errCode, subject)
}
