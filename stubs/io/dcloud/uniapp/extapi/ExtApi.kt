// Stand-in for the app host's uni API: request, uploadFile and connectSocket (real, on java.net.http),
// storage (in memory), getSystemInfoSync (a device stand-in: values from the JVM) and the UI calls
// showLoading, hideLoading, showToast and showModal (a UI stand-in that prints what it would show).
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniModal.UniShowModalResult
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.OnProgressUpdateResult
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileFail
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions
import uts.sdk.modules.DCloudUniWebsocket.ConnectSocketOptions
import uts.sdk.modules.DCloudUniWebsocket.SocketTask

/**
 * The network setting (system property unicloud.hostMap): "host=127.0.0.1:port,*.domain=127.0.0.1:port".
 * A URL whose host it names is sent to that loopback address over plain http/ws; the original host
 * travels in the X-Original-Host header.
 */
fun mapHost(url: String): Pair<String, String?> {
    val uri = URI(url)
    val host = uri.host ?: return url to null
    for (entry in (System.getProperty("unicloud.hostMap") ?: "").split(",").filter { it.contains("=") }) {
        val (pattern, target) = entry.split("=", limit = 2).map { it.trim() }
        if (pattern == host || pattern.startsWith("*.") && host.endsWith(pattern.substring(1))) {
            val scheme = if (uri.scheme == "wss" || uri.scheme == "ws") "ws" else "http"
            return "$scheme://$target${uri.rawPath ?: ""}${if (uri.rawQuery != null) "?" + uri.rawQuery else ""}" to host
        }
    }
    return url to null
}

fun <T> request(options: RequestOptions<T>): Any? {
    NetworkManager.getInstance().request(options, RequestNetworkListener(options, UTSAndroid.getGenericType<Any>(), "java.lang.Object"))
    return null
}

/** An upload under way; progress listeners added before it ends hear its progress. */
class UploadTask {
    private val listeners = mutableListOf<(OnProgressUpdateResult) -> Unit>()
    fun onProgressUpdate(callback: (OnProgressUpdateResult) -> Unit) = synchronized(listeners) { listeners.add(callback) }
    internal fun progress(sent: Long, total: Long) = synchronized(listeners) { listeners.toList() }
        .forEach { it(OnProgressUpdateResult(if (total == 0L) 100 else (sent * 100 / total).toInt(), sent, total)) }
}

private val uploads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

/** A multipart POST of formData and the file, on its own thread. */
fun uploadFile(options: UploadFileOptions): UploadTask? {
    val task = UploadTask()
    uploads.execute {
        try {
            val boundary = "----standin" + UUID.randomUUID().toString().replace("-", "")
            val body = ByteArrayOutputStream()
            fun part(headers: String, content: ByteArray) {
                body.write("--$boundary\r\n$headers\r\n\r\n".toByteArray())
                body.write(content)
                body.write("\r\n".toByteArray())
            }
            options.formData?.let { f -> f.keys().forEach { k -> part("Content-Disposition: form-data; name=\"$k\"", f[k].toString().toByteArray()) } }
            val file = File(options.filePath)
            part("Content-Disposition: form-data; name=\"${options.name ?: "file"}\"; filename=\"${file.name}\"\r\nContent-Type: application/octet-stream", file.readBytes())
            body.write("--$boundary--\r\n".toByteArray())
            val bytes = body.toByteArray()
            val (url, originalHost) = mapHost(options.url)
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            if (originalHost != null) conn.setRequestProperty("X-Original-Host", originalHost)
            options.header?.let { h -> h.keys().forEach { k -> conn.setRequestProperty(k, h[k].toString()) } }
            conn.outputStream.use { out ->
                var sent = 0
                while (sent < bytes.size) {
                    val n = minOf(16384, bytes.size - sent)
                    out.write(bytes, sent, n)
                    sent += n
                    task.progress(sent.toLong(), bytes.size.toLong())
                }
            }
            val status = conn.responseCode
            val text = (if (status < 400) conn.inputStream else conn.errorStream)?.use { String(it.readBytes()) } ?: ""
            options.success?.invoke(UploadFileSuccess(text, status))
        } catch (e: Exception) {
            options.fail?.invoke(UploadFileFail(600009, "uploadFile:fail $e"))
        }
        options.complete?.invoke(Unit)
    }
    return task
}

private val socketClient: HttpClient = HttpClient.newHttpClient()

fun connectSocket(options: ConnectSocketOptions): SocketTask {
    val task = SocketTask()
    val (url, _) = mapHost(options.url)
    socketClient.newWebSocketBuilder().buildAsync(URI(url), task).whenComplete { socket, err ->
        if (err != null) {
            task.error(err)
            task.socket.completeExceptionally(err)
            options.fail?.invoke(err.toString())
        } else {
            task.socket.complete(socket)
            options.success?.invoke(Unit)
        }
        options.complete?.invoke(Unit)
    }
    return task
}

private val storage = ConcurrentHashMap<String, Any>()

/**
 * Storage lives only in this map, so it is empty in every new JVM, unlike app storage, which
 * persists between runs.
 */
fun getStorageSync(key: String): Any? = storage[key]

fun setStorageSync(key: String, data: Any?) {
    if (data == null) storage.remove(key) else storage[key] = data
}

/** What the device stand-in reports: values from the JVM it runs in. */
open class GetSystemInfoResult(
    var appId: String = System.getProperty("unicloud.appId", "__UNI__STANDIN"),
    var appLanguage: String = Locale.getDefault().language,
    var appName: String = "standin",
    var appVersion: String = "1.0.0",
    var appVersionCode: String = "100",
    var appWgtVersion: String? = null,
    var browserName: String = "",
    var browserVersion: String = "",
    var deviceBrand: String = System.getProperty("java.vendor"),
    var deviceId: String = deviceIdOfThisJvm,
    var deviceModel: String = System.getProperty("os.arch"),
    var deviceType: String = "pc",
    var osName: String = System.getProperty("os.name").lowercase(),
    var osVersion: String = System.getProperty("os.version"),
    var romName: String = System.getProperty("java.vm.name"),
    var romVersion: String = System.getProperty("java.version"),
    var ua: String = "Java/" + System.getProperty("java.version"),
    var uniPlatform: String = "app",
    var uniRuntimeVersion: String = "1.0.0",
    var uniRuntimeVersionCode: Number = 100,
    var uniCompilerVersion: String = "1.0.0",
    var uniCompilerVersionCode: Number = 100
)

private val deviceIdOfThisJvm = UUID.randomUUID().toString()

/**
 * deviceId is a random UUID that is new in each JVM, and deviceType is always pc.
 */
fun getSystemInfoSync(): GetSystemInfoResult = GetSystemInfoResult()

/**
 * Nothing is shown on screen: showLoading, hideLoading and showToast only print.
 */
fun showLoading(options: ShowLoadingOptions) = println("[showLoading] ${options.title}")

fun hideLoading() = println("[hideLoading]")

fun showToast(options: ShowToastOptions) = println("[showToast] ${options.title}")

/** The answer the next showModal gives: "confirm" or "cancel" (the default). Its caller sets it. */
var showModalAnswer = "cancel"

/**
 * No dialog appears: the answer is whatever showModalAnswer holds, and only success is called.
 */
fun showModal(options: ShowModalOptions) {
    println("[showModal] ${options.title}: ${options.content} -> $showModalAnswer")
    options.success?.invoke(UniShowModalResult(showModalAnswer == "confirm", showModalAnswer != "confirm"))
}
