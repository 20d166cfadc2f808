// Stand-in for the app host's WebSocket module: ConnectSocketOptions and SocketTask on java.net.http.WebSocket.
package uts.sdk.modules.DCloudUniWebsocket

import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

open class ConnectSocketOptions(
    var url: String,
    var header: io.dcloud.uts.UTSJSONObject? = null,
    var success: ((Any) -> Unit)? = null,
    var fail: ((Any) -> Unit)? = null,
    var complete: ((Any) -> Unit)? = null
)

open class OnSocketMessageCallbackResult(var data: Any)

/** A socket opened through connectSocket: send and close it, and listen to what happens to it. */
open class SocketTask : WebSocket.Listener {
    val socket = CompletableFuture<WebSocket>()
    private var opened = false
    private var failure: Any? = null
    private var onOpen: ((Any) -> Unit)? = null
    private var onMessage: ((OnSocketMessageCallbackResult) -> Unit)? = null
    private var onClose: ((Any) -> Unit)? = null
    private var onError: ((Any) -> Unit)? = null
    private val text = StringBuilder()

    fun onOpen(callback: (Any) -> Unit) {
        onOpen = callback
        if (opened) callback(Unit)
    }
    fun onMessage(callback: (OnSocketMessageCallbackResult) -> Unit) { onMessage = callback }
    fun onClose(callback: (Any) -> Unit) { onClose = callback }
    fun onError(callback: (Any) -> Unit) {
        onError = callback
        failure?.let(callback)
    }

    fun send(data: String) { socket.thenAccept { it.sendText(data, true) } }
    fun close() { socket.thenAccept { it.sendClose(WebSocket.NORMAL_CLOSURE, "") } }

    override fun onOpen(webSocket: WebSocket) {
        webSocket.request(1)
        opened = true
        onOpen?.invoke(Unit)
    }

    /**
     * Binary frames never reach onMessage, because the Listener's default onBinary drops them,
     * while the host delivers them as an ArrayBuffer.
     */
    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) {
            val message = text.toString()
            text.setLength(0)
            onMessage?.invoke(OnSocketMessageCallbackResult(message))
        }
        webSocket.request(1)
        return null
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        // The host passes an object with code and reason; only the code is passed here.
        onClose?.invoke(statusCode)
        return null
    }

    override fun onError(webSocket: WebSocket, error: Throwable) = error(error)

    fun error(error: Throwable) {
        failure = error.toString()
        onError?.invoke(error.toString())
    }
}
