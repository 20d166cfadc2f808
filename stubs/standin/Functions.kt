// Stand-in for the functions deployed in the cloud: what the stand-in cloud runs, each answer
// computed from the call, behind the cloud side of the secure network.
package standin

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import uts.sdk.modules.DCloudUniSecureNetwork.SecureCipher

const val SECURE_SUBJECT = "uni-secure-network"

class Functions(private val cloud: StandInCloud) {
    /** The app's payload key: the one secret the cloud shares with the app's secure-network module. */
    val appPayloadKey: String = Base64.getEncoder().encodeToString(SecureCipher.newKey())
    private val clientKeys = ConcurrentHashMap<String, ByteArray>()

    /** Functions that run only for a client with a valid verifyClientSign. */
    val verifyClientFunctions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** false: answers go out in plain even when the call asks for an encrypted answer. */
    @Volatile var encryptResponses = true

    /** The last event a function was called with, as it came over the wire. */
    @Volatile var lastReceived: Map<String, Any?> = emptyMap()

    /** Every client key handed out so far stops being known. */
    fun forgetClientKeys() = clientKeys.clear()

    private fun secureError(errCode: Int, errMsg: String) = mapOf("errCode" to errCode, "errSubject" to SECURE_SUBJECT, "errMsg" to errMsg)

    /** getAppClientKey: the payload's session key is wrapped with the app's payload key; the new client key goes back wrapped in it. */
    private fun getAppClientKey(event: Map<String, Any?>): Any {
        val session = try {
            SecureCipher.decrypt(Base64.getDecoder().decode(appPayloadKey), event["key"] as String).also {
                parseObject(String(SecureCipher.decrypt(it, event["data"] as String)))
            }
        } catch (e: Exception) {
            return secureError(70003, "the client key payload can't be read")
        }
        val keyId = UUID.randomUUID().toString()
        val clientKey = SecureCipher.newKey().also { clientKeys[keyId] = it }
        return mapOf("errCode" to 0, "clientKey" to SecureCipher.encrypt(session, clientKey), "key" to keyId)
    }

    /** Runs function [name] on [event] for [provider] and [spaceId]; [ranOn] is "cloud" or "local". */
    @Suppress("UNCHECKED_CAST")
    fun run(name: String, event: MutableMap<String, Any?>, provider: String, ranOn: String, spaceId: String): Any? {
        if (event["redirectTo"] == "encryption" && event["action"] == "getAppClientKey") {
            return getAppClientKey(event)
        }
        lastReceived = HashMap(event)
        val options = event.remove("_uniCloudOptions") as Map<String, Any?>?
        val keyId = options?.get("encryptKeyId") as String?
        val key = keyId?.let { clientKeys[it] }
        if (keyId != null && key == null) {
            return secureError(70009, "client key $keyId not found")
        }
        var verified = false
        try {
            options?.get("verifyClientSign")?.let { SecureCipher.decrypt(key!!, it as String); verified = true }
            when (val content = event.remove("content")) {
                is String -> event.putAll(parseObject(String(SecureCipher.decrypt(key!!, content))))
                is Map<*, *> -> event.putAll(content as Map<String, Any?>)
            }
        } catch (e: Exception) {
            return secureError(70010, "the request can't be decrypted")
        }
        if (name in verifyClientFunctions && !verified) {
            return secureError(70011, "client verification failed")
        }
        val result = if (name == "DCloud-clientDB") database.run(spaceId, event) else runFunction(name, event, provider, ranOn)
        val secretType = options?.get("secretType")
        if (encryptResponses && (secretType == "response" || secretType == "both")) {
            return mapOf("content" to SecureCipher.encrypt(key!!, gson.toJson(result).toByteArray()), "_uniCloudOptions" to mapOf("encryptKeyId" to keyId))
        }
        return result
    }

    /** uni-id tokens handed out: token to user and expiry. */
    val tokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val database = Database(this)
    private val attempts = ConcurrentHashMap<Any, Int>()

    /** A uni-id token for [user] that expires after [lifetimeMs]. */
    fun issueToken(user: String, lifetimeMs: Long): String =
        UUID.randomUUID().toString().also { tokens[it] = user to System.currentTimeMillis() + lifetimeMs }

    /** The cloud object "todo": its methods answer from their params and the caller's uniIdToken. */
    private fun todo(method: String?, params: List<Any?>, uniIdToken: String?): Map<String, Any?> = when (method) {
        "add" -> mapOf("errCode" to 0, "sum" to params.filterIsInstance<Number>().sumOf { it.toLong() })
        "fail" -> mapOf("errCode" to params.getOrNull(0), "errMsg" to params.getOrNull(1), "errSubject" to "todo")
        "login" -> {
            val token = issueToken(params.getOrNull(0).toString(), (params.getOrNull(1) as Number?)?.toLong() ?: 3_600_000)
            mapOf("errCode" to 0, "newToken" to mapOf("token" to token, "tokenExpired" to tokens[token]!!.second))
        }
        "whoami" -> {
            val user = uniIdToken?.let { tokens[it] }
            when {
                uniIdToken == null -> mapOf("errCode" to "uni-id-token-not-exist", "errMsg" to "no token was sent")
                user == null || user.second < System.currentTimeMillis() -> mapOf("errCode" to "uni-id-check-token-failed", "errMsg" to "the token is unknown or expired")
                else -> mapOf("errCode" to 0, "user" to user.first)
            }
        }
        "flaky" -> {
            val n = attempts.merge(params.getOrNull(0) ?: "", 1, Int::plus)!!
            if (n == 1) mapOf("errCode" to "BUSY", "errMsg" to "busy, call again") else mapOf("errCode" to 0, "attempts" to n)
        }
        else -> mapOf("errCode" to "METHOD_NOT_FOUND", "errMsg" to "todo has no method $method")
    }

    @Suppress("UNCHECKED_CAST")
    private fun runFunction(name: String, event: MutableMap<String, Any?>, provider: String, ranOn: String): Any? {
        return when (name) {
            "echo" -> mapOf("event" to event, "provider" to provider, "ranOn" to ranOn)
            "add" -> mapOf("sum" to event.values.filterIsInstance<Number>().fold(0L as Number) { a, b ->
                if (a is Long && b is Long) a + b else a.toDouble() + b.toDouble()
            }, "ranOn" to ranOn)
            "fail" -> throw FunctionError(event["errCode"] as String? ?: "FUNCTION_FAILED", event["errMsg"] as String? ?: "function failed")
            "todo" -> todo(event["method"] as String?, event["params"] as List<Any?>? ?: emptyList(), event["uniIdToken"] as String?)
            else -> throw FunctionError("FUNCTION_NOT_FOUND", "function $name not found")
        }
    }
}
