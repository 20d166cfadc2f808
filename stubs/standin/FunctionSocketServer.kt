// Stand-in for alipay's function WebSocket: `/ws/function/{name}` on its own port (Java-WebSocket),
// opened only with a query signed as the client signs it; each text message runs the function.
package standin

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

class FunctionSocketServer(private val cloud: StandInCloud) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val started = CountDownLatch(1)

    /** The endpoint to give the alipay client as its wsEndpoint. */
    val endpoint: String get() = "ws://127.0.0.1:$port"

    fun startAndWait(): FunctionSocketServer = apply {
        isReuseAddr = true
        start()
        started.await()
    }

    private fun query(resource: String): Map<String, String> = resource.substringAfter("?", "").split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
        val builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
        val uri = request.resourceDescriptor.substringBefore("?")
        val query = query(request.resourceDescriptor)
        val signed = listOf("accessKeyId", "authorization", "signatureNonce", "timestamp").filter { query[it] != null }.joinToString("&") { "$it=${query[it]}" }
        val toSign = "HMAC-SHA256\n" + sha256Hex("$uri\n$signed\nhost:${request.getFieldValue("Host")}")
        if (!uri.startsWith("/ws/function/") || query["accessKeyId"] != cloud.accessKey || query["signature"] != hmac("HmacSHA256", cloud.secretKey, toSign)) {
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad signature")
        }
        return builder
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        cloud.log.add("ws:open:${conn.resourceDescriptor.substringBefore("?")}")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val name = conn.resourceDescriptor.substringBefore("?").removePrefix("/ws/function/")
        val event = parseObject(message).apply { put("query", query(conn.resourceDescriptor)) }
        val answer = try {
            cloud.functions.run(name, event, "alipay", "cloud", "")
        } catch (e: FunctionError) {
            mapOf("errCode" to e.errCode, "errMsg" to e.errMsg)
        }
        conn.send(gson.toJson(answer))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onStart() = started.countDown()
}
