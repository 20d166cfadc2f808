// Stand-in for the app host's network module: request options and results, and NetworkManager,
// which performs the real HTTP request through java.net.http.
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uniapp.extapi.mapHost
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import java.lang.reflect.Type
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

open class RequestOptions<T>(
    var url: String,
    var data: Any? = null,
    var header: UTSJSONObject? = null,
    var method: String? = "GET",
    var timeout: Number? = null,
    var dataType: String? = null,
    var success: ((RequestSuccess<T>) -> Unit)? = null,
    var fail: ((RequestFail) -> Unit)? = null,
    var complete: ((Any) -> Unit)? = null
)

open class RequestSuccess<T>(var data: T?, var statusCode: Number, var header: Any)

open class RequestFail(var errCode: Number, var errMsg: String)

open class UploadFileOptions(
    var url: String,
    var filePath: String,
    var name: String? = "file",
    var header: UTSJSONObject? = null,
    var formData: UTSJSONObject? = null,
    var success: ((UploadFileSuccess) -> Unit)? = null,
    var fail: ((UploadFileFail) -> Unit)? = null,
    var complete: ((Any) -> Unit)? = null
)

open class UploadFileSuccess(var data: String, var statusCode: Number)

open class UploadFileFail(var errCode: Number, var errMsg: String)

open class OnProgressUpdateResult(var progress: Number, var totalBytesSent: Number, var totalBytesExpectedToSend: Number)

/** Hands the response of a request to its options' callbacks, parsing the body for dataType json. */
open class RequestNetworkListener<T>(val options: RequestOptions<T>, val type: Type, val clzName: String) {
    @Suppress("UNCHECKED_CAST")
    fun onResponse(statusCode: Int, headers: UTSJSONObject, body: String) {
        val data: Any? = if (options.dataType == null || options.dataType == "json") {
            try { JSON.parse<Any>(body, type) } catch (e: Exception) { body }
        } else body
        options.success?.invoke(RequestSuccess(data as T?, statusCode, headers))
        // complete gets Unit here, whereas the host's request passes complete the same result
        // object it gave to success or fail.
        options.complete?.invoke(Unit)
    }

    fun onFail(errMsg: String) {
        options.fail?.invoke(RequestFail(600009, errMsg))
        options.complete?.invoke(Unit)
    }
}

class NetworkManager private constructor() {
    val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    fun <T> request(options: RequestOptions<T>, listener: RequestNetworkListener<T>) {
        val body = when (val data = options.data) {
            null -> ""
            is String -> data
            else -> JSON.stringify(data)
        }
        // The host's request sends to options.url as given; here the URL goes through mapHost, and
        // an original host that mapHost returns is sent as an X-Original-Host header, which the
        // host does not add.
        val (url, originalHost) = mapHost(options.url)
        val builder = HttpRequest.newBuilder(URI(url))
            .method(options.method ?: "GET", if (body == "") HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
            .timeout(Duration.ofMillis((options.timeout ?: 60000).toLong()))
        if (options.data != null && options.data !is String) builder.header("Content-Type", "application/json")
        if (originalHost != null) builder.header("X-Original-Host", originalHost)
        options.header?.let { h -> h.keys().forEach { k -> h[k]?.let { builder.setHeader(k, it.toString()) } } }
        client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).whenComplete { res, err ->
            if (err != null) {
                listener.onFail("request:fail " + (err.cause ?: err).toString())
            } else {
                val headers = UTSJSONObject()
                res.headers().map().forEach { (k, v) -> headers[k.lowercase()] = v.joinToString(",") }
                listener.onResponse(res.statusCode(), headers, res.body())
            }
        }
    }

    companion object {
        private val instance = NetworkManager()
        fun getInstance(): NetworkManager = instance
    }
}
