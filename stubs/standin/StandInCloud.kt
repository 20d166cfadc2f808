// Stand-in for the providers' servers (aliyun gateway, tencent tcb, alipay cloud) and the local debug
// server: one small HTTP server on 127.0.0.1 that checks each provider's signing and runs the
// functions of Functions.kt on what it is sent.
package standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A default Gson reads every number of an untyped map as Double, but this one reads whole numbers
 * as Long, so parsed events and answers keep integer values such as 3 rather than 3.0.
 */
val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()

@Suppress("UNCHECKED_CAST")
fun parseObject(text: String): MutableMap<String, Any?> =
    if (text.isBlank()) mutableMapOf() else gson.fromJson(text, MutableMap::class.java) as MutableMap<String, Any?>

fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun hmac(algorithm: String, key: String, text: String): String =
    hex(Mac.getInstance(algorithm).apply { init(SecretKeySpec(key.toByteArray(), algorithm)) }.doFinal(text.toByteArray()))

fun sha256Hex(text: String): String = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

/** A function's failure: the provider gateways report it each in their own form. */
class FunctionError(val errCode: String, val errMsg: String) : Exception(errMsg)

class StandInCloud(
    port: Int = 0,
    val clientSecret: String = "standin-client-secret",
    val accessKey: String = "standin-access-key",
    val secretKey: String = "standin-secret-key"
) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    /** What the server was asked, in order: "provider:method" lines. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** How long a handed-out token stays valid. */
    @Volatile var tokenLifetimeMs: Long = 3_600_000
    private val aliyunTokens = ConcurrentHashMap<String, Long>()
    private val tencentTokens = ConcurrentHashMap<String, Long>()

    val functions = Functions(this)
    val files = FileStore(this)

    /**
     * The local debug server's answer to check-function, by function name: a code other than 0
     * (FUNCTION_ENCRYPTED, MODULE_ENCRYPTED, ACTION_ENCRYPTED, SWITCH_TO_CLOUD or any other), or
     * NO_ANSWER to drop the connection. A name without an entry can run locally.
     */
    val checkAnswers: MutableMap<String, String> = ConcurrentHashMap(mapOf("add" to "FUNCTION_ENCRYPTED"))

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        route("/client", ::aliyun)
        route("/auth/v1/signin/anonymously", ::tencentSignIn)
        route("/web", ::tencent)
        route("/functions/invokeFunction", ::alipay)
        context("/", files::handle)
        route("/system/ping") { ex, _ -> reply(ex, 200, mapOf("code" to 0)) }
        route("/system/check-function", ::checkFunction)
        route("/cloudfunctions/", ::localCall)
    }

    /** alipay's function WebSocket, on a port of its own. */
    val sockets = FunctionSocketServer(this)

    fun start(): StandInCloud = apply {
        server.start()
        sockets.startAndWait()
    }

    fun stop() {
        server.stop(0)
        sockets.stop()
    }

    /** The network setting (unicloud.hostMap) that sends the providers' fixed host names here. */
    fun hostMap(): String = listOf("api.next.bspapp.com", "*.api-hz.cloudbasefunction.cn", "tcb-api.tencentcloudapi.com", "*.tcb-api.tencentcloudapi.com", "*.standin.test")
        .joinToString(",") { "$it=127.0.0.1:$port" }

    /** Every token handed out so far stops being known. */
    fun forgetTokens() {
        aliyunTokens.clear()
        tencentTokens.clear()
    }

    private fun newToken(store: MutableMap<String, Long>): String =
        UUID.randomUUID().toString().also { store[it] = System.currentTimeMillis() + tokenLifetimeMs }

    private fun known(store: Map<String, Long>, token: Any?): Boolean = (store[token] ?: 0L) > System.currentTimeMillis()

    private fun route(path: String, handler: (HttpExchange, String) -> Unit) = context(path) { ex -> handler(ex, String(ex.requestBody.readBytes())) }

    private fun context(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                reply(ex, 500, mapOf("code" to "SYSTEM_ERROR", "message" to e.toString()))
            }
        }
    }

    fun reply(ex: HttpExchange, status: Int, body: Any?, headers: Map<String, String> = emptyMap()) {
        val bytes = (if (body is ByteArray) body else gson.toJson(body).toByteArray())
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (body !is ByteArray) ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** aliyun gateway: every body is signed with the client secret; a function call needs a token. */
    private fun aliyun(ex: HttpExchange, body: String) {
        val requestId = UUID.randomUUID().toString()
        val ids = mapOf("request-id" to requestId)
        val fields = JsonParser.parseString(body).asJsonObject
        val signText = fields.keySet().sorted().joinToString("&") { k ->
            val v = fields[k]
            "$k=${if (v.isJsonPrimitive) v.asString else v.toString()}"
        }
        if (ex.requestHeaders.getFirst("x-serverless-sign") != hmac("HmacMD5", clientSecret, signText)) {
            return reply(ex, 403, mapOf("error" to mapOf("code" to "SIGN_PARAM_INVALID", "message" to "bad x-serverless-sign")), ids)
        }
        val data = parseObject(body)
        val method = data["method"] as String
        log.add("aliyun:$method")
        val params = parseObject(data["params"] as String? ?: "")
        if (method == "serverless.auth.user.anonymousAuthorize") {
            return reply(ex, 200, mapOf("data" to mapOf("accessToken" to newToken(aliyunTokens))), ids)
        }
        if (!known(aliyunTokens, data["token"])) {
            return reply(ex, 200, mapOf("error" to mapOf("code" to "GATEWAY_INVALID_TOKEN", "message" to "token is invalid or expired")), ids)
        }
        try {
            val result = when (method) {
                "serverless.function.runtime.invoke" -> functions.run(
                    params["functionTarget"] as String, params["functionArgs"] as MutableMap<String, Any?>? ?: mutableMapOf(), "aliyun", "cloud", data["spaceId"] as String
                )
                "serverless.file.resource.generateProximalSign" -> files.aliyunSign(params, data["spaceId"] as String)
                "serverless.file.resource.report" -> files.aliyunReport(params)
                else -> throw FunctionError("METHOD_NOT_FOUND", "unknown method $method")
            }
            reply(ex, 200, mapOf("data" to result), ids)
        } catch (e: FunctionError) {
            reply(ex, 200, mapOf("error" to mapOf("code" to e.errCode, "message" to e.errMsg)), ids)
        }
    }

    /** tencent: anonymous sign-in on the env host. */
    private fun tencentSignIn(ex: HttpExchange, body: String) {
        log.add("tencent:signin")
        reply(ex, 200, mapOf("access_token" to newToken(tencentTokens), "expires_in" to tokenLifetimeMs / 1000, "token_type" to "Bearer"))
    }

    /** tencent: `/web` actions, with request_data and response_data as JSON strings. */
    @Suppress("UNCHECKED_CAST")
    private fun tencent(ex: HttpExchange, body: String) {
        val requestId = UUID.randomUUID().toString()
        val data = parseObject(body)
        val action = data["action"] as String?
        log.add("tencent:$action")
        if (!known(tencentTokens, data["access_token"])) {
            return reply(ex, 200, mapOf("code" to "ACCESS_TOKEN_DISABLED", "message" to "access_token is unknown or expired", "requestId" to requestId))
        }
        try {
            val result: Any? = when (action) {
                "functions.invokeFunction" -> mapOf("response_data" to gson.toJson(
                    functions.run(data["function_name"] as String, parseObject(data["request_data"] as String), "tencent", "cloud", data["env"] as String)
                ))
                "storage.getUploadMetadata" -> files.tencentUploadMetadata(data["env"] as String, data["path"] as String)
                "storage.batchGetDownloadUrl" -> files.tencentDownloadUrls(data["file_list"] as List<Map<String, Any?>>)
                else -> throw FunctionError("ACTION_NOT_FOUND", "unknown action $action")
            }
            reply(ex, 200, mapOf("data" to result, "requestId" to requestId))
        } catch (e: FunctionError) {
            reply(ex, 200, mapOf("code" to e.errCode, "message" to e.errMsg, "requestId" to requestId))
        }
    }

    /** alipay: checks the HMAC-SHA256 Authorization over the canonical request. */
    fun alipayAuthorized(ex: HttpExchange, body: String): Boolean {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: return false
        val parts = Regex("HMAC-SHA256 Credential=([^,]*), SignedHeaders=([^,]*), Signature=(\\w+)").matchEntire(auth)?.groupValues ?: return false
        if (parts[1] != accessKey) return false
        val names = parts[2].split(";").filter { it != "" }
        val headerLines = names.joinToString("\n") { "$it:${ex.requestHeaders.getFirst(it) ?: ""}" }
        val query = ex.requestURI.rawQuery ?: ""
        val canonical = "${ex.requestMethod.uppercase()}\n${ex.requestURI.rawPath}\n$query\n$headerLines\n\n${parts[2]}\n${sha256Hex(body)}\n"
        val timestamp = ex.requestHeaders.getFirst("x-client-timestamp") ?: return false
        return hmac("HmacSHA256", secretKey, "HMAC-SHA256\n$timestamp\n${sha256Hex(canonical)}\n") == parts[3]
    }

    private fun alipay(ex: HttpExchange, body: String) {
        val ids = mapOf("x-request-id" to UUID.randomUUID().toString())
        if (!alipayAuthorized(ex, body)) {
            return reply(ex, 401, mapOf("code" to "InvalidAuthorization", "message" to "bad Authorization"), ids)
        }
        val name = ex.requestHeaders.getFirst("x-to-function-name") ?: ""
        log.add("alipay:$name")
        try {
            reply(ex, 200, functions.run(name, parseObject(body), "alipay", "cloud", ex.requestHeaders.getFirst("x-from-env-id")), ids)
        } catch (e: FunctionError) {
            reply(ex, if (e.errCode == "FUNCTION_NOT_FOUND") 404 else 400, mapOf("errCode" to e.errCode, "errMsg" to e.errMsg), ids)
        }
    }
}

/** Local debug server: whether [name] of this provider and space may run here. */
private fun StandInCloud.checkFunction(ex: HttpExchange, body: String) {
    val data = parseObject(body)
    val name = data["name"] as String
    log.add("local:check:${data["provider"]}:${data["spaceId"]}:$name")
    when (val code = checkAnswers[name]) {
        null -> reply(ex, 200, mapOf("code" to 0))
        "NO_ANSWER" -> ex.close()
        else -> reply(ex, 200, mapOf("code" to code, "message" to "$name of ${data["spaceId"]} can't run locally ($code)"))
    }
}

/** Local debug server: runs the function on `param`; a failure answers 500 with code and message. */
@Suppress("UNCHECKED_CAST")
private fun StandInCloud.localCall(ex: HttpExchange, body: String) {
    val name = ex.requestURI.path.removePrefix("/cloudfunctions/")
    val data = parseObject(body)
    log.add("local:$name")
    try {
        reply(ex, 200, functions.run(name, data["param"] as MutableMap<String, Any?>? ?: mutableMapOf(), data["provider"] as String, "local", "local"))
    } catch (e: FunctionError) {
        reply(ex, 500, mapOf("code" to e.errCode, "message" to e.errMsg))
    }
}

/** Runs the stand-in cloud by itself on the port given as its first argument (any free port without one). */
fun main(args: Array<String>) {
    val cloud = StandInCloud(args.getOrNull(0)?.toInt() ?: 0).start()
    println("stand-in cloud on http://127.0.0.1:${cloud.port} (clientSecret ${cloud.clientSecret}, accessKey ${cloud.accessKey}, secretKey ${cloud.secretKey})")
}
