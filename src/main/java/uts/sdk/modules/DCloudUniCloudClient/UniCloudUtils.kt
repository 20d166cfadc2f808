/*
 * Collects helpers shared by the provider clients: random strings and UUIDs, SHA-256 and HMAC
 * digests as lowercase hex, Base64, error-message cleanup, secretType checks, and settings from
 * JVM system properties. The property-based helpers call System.getProperty on every call. A host
 * can therefore change unicloud.dev, unicloud.verifyClientFunctions or unicloud.debuggerInfo at
 * runtime, and the next call sees the change.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.JSON
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import uts.sdk.modules.DCloudUniSecureNetwork.NativeSecureNetworkManager

/**
 * clientDB 与安全网络所用的系统云函数。
 */
const val CLIENT_DB_FUNCTION_NAME = "DCloud-clientDB"

/**
 * A single SecureRandom is shared by every call to generateRandomString.
 */
private val _random = SecureRandom()

fun generateRandomString(length: Int = 32): String {
    val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    // Each character is drawn independently from 62 symbols. A length of 0 or less gives an empty
    // string, because the range is then empty.
    return (1..length).map { chars[_random.nextInt(chars.length)] }.joinToString("")
}

fun generateUUID(): String {
    return UUID.randomUUID().toString()
}

private fun _hex(bytes: ByteArray): String {
    // %02x pads each byte to two lowercase digits, and a negative byte prints as its unsigned
    // value. A 32-byte SHA-256 digest therefore becomes 64 characters.
    return bytes.joinToString("") { "%02x".format(it) }
}

fun sha256(str: String): String {
    // toByteArray uses UTF-8, Kotlin's default charset for this call.
    return _hex(MessageDigest.getInstance("SHA-256").digest(str.toByteArray()))
}

private fun _hmac(algorithm: String, str: String, key: String): String {
    val mac = Mac.getInstance(algorithm)
    // The raw key is the UTF-8 bytes of the key string.
    mac.init(SecretKeySpec(key.toByteArray(), algorithm))
    return _hex(mac.doFinal(str.toByteArray()))
}

fun hmacSha256(str: String, key: String): String {
    return _hmac("HmacSHA256", str, key)
}

fun hmacMd5(str: String, key: String): String {
    return _hmac("HmacMD5", str, key)
}

fun toBase64(str: String): String {
    return Base64.getEncoder().encodeToString(str.toByteArray())
}

/**
 * 服务端错误信息去掉首尾空白，空信息用系统错误信息代替。
 */
fun formatErrorMessage(message: String): String {
    // Example: "  timeout " becomes "timeout", while "" or "   " becomes "System error".
    return if (message.isBlank()) ERROR_MESSAGE["SYSTEM_ERROR"] as String else message.trim()
}

/**
 * 本地调试服务所用的服务商名称。
 */
fun toServiceProvider(provider: String): String {
    // Only tcb is renamed; aliyun, alipay and every other value pass through unchanged.
    return if (provider == "tcb") "tencent" else provider
}

fun isEncryptedCall(options: UniCloudCallFunctionOptions): Boolean {
    // both counts as encrypted in each direction. null or any other value means neither direction
    // is encrypted.
    return isEncryptedRequest(options) || isEncryptedResponse(options)
}

fun isEncryptedRequest(options: UniCloudCallFunctionOptions): Boolean {
    return options.secretType == "request" || options.secretType == "both"
}

fun isEncryptedResponse(options: UniCloudCallFunctionOptions): Boolean {
    return options.secretType == "response" || options.secretType == "both"
}

/**
 * ensureClientKey 发出的获取 AppClientKey 的请求。
 */
fun isGetAppClientKeyRequest(options: UniCloudCallFunctionOptions): Boolean {
    val data = options.data
    // All four conditions must hold. Any other function name, null data, or a different redirectTo
    // or action gives false.
    return options.name == CLIENT_DB_FUNCTION_NAME && data != null &&
        data["redirectTo"] == "encryption" && data["action"] == "getAppClientKey"
}

/**
 * 宿主设置 unicloud.verifyClientFunctions：需要校验客户端的云函数名，逗号分隔。
 */
fun isNeedVerifyClient(provider: String, spaceId: String, name: String): Boolean {
    // Example: "fnA, fnB" becomes [fnA, fnB]. An empty provider or spaceId answers false whatever
    // the list contains.
    val names = (System.getProperty("unicloud.verifyClientFunctions") ?: "").split(",").map { it.trim() }
    return provider != "" && spaceId != "" && names.contains(name)
}

fun getNativeSecureNetworkManager(): NativeSecureNetworkManager {
    return NativeSecureNetworkManager.getInstance()
}

/**
 * 宿主设置 unicloud.dev：为 true 时是开发模式。
 */
fun isDev(): Boolean {
    // Only the exact string true enables dev mode; TRUE or 1 do not.
    return System.getProperty("unicloud.dev") == "true"
}

/**
 * 宿主设置 unicloud.debuggerInfo：本地调试服务的地址与端口，如 {"address":["127.0.0.1"],"servePort":8000}。
 */
val debuggerInfo: UniCloudDebuggerInfo
    get() = JSON.parse<UniCloudDebuggerInfo>(System.getProperty("unicloud.debuggerInfo") ?: "{\"address\":[],\"servePort\":0}",
        UniCloudDebuggerInfoTypeToken().type)!!
