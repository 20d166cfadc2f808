/*
 * Runs a client for a serverless backend that is reached through one signed JSON POST endpoint,
 * plus direct file uploads to object storage. `callFunction` and `uploadFile` wrap their work as a
 * `method`/`params` object and pass it to `_requestL1`. `_requestL1` makes sure an anonymous
 * access token exists, then calls `_requestL0`, which signs and sends the request and turns the
 * reply into a result or a `UniCloudError`. The shared `_accessToken` is written only by
 * `_getAccessToken`, which runs through `_getAccessTokenHub`, and is read by `_requestL0` on every
 * call. An upload asks the backend for a signed policy, posts the file to the storage host, then
 * either relies on a storage callback or reports the upload itself.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.uploadFile as uniUploadFile
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.toString
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniWebsocket.SocketTask

/**
 * Client for one space. The constructor options are copied into `config`, and every request is
 * sent to `config.endpoint`.
 */
class UniCloudAliyun(options: UniCloudInitOptions) : BaseUniCloud() {
    /**
     * Only provider, spaceId, clientSecret and endpoint are kept. A missing endpoint falls back to
     * the default host, and `_requestL0` then posts to that host plus "/client".
     */
    override var config: UniCloudInitOptions = UniCloudInitOptions(
        provider = options.provider,
        spaceId = options.spaceId,
        clientSecret = options.clientSecret,
        endpoint = options.endpoint ?: "https://api.next.bspapp.com"
    )

    /**
     * The empty string means no token yet. `hasAccessToken` tests for exactly that value, so a
     * token returned as "" would count as absent.
     */
    private var _accessToken: String = ""

    val hasAccessToken: Boolean
        get() {
            return this._accessToken != ""
        }

    /**
     * The only caller is `_getAccessToken`, after a successful anonymous authorization.
     */
    private fun _setAccessToken(accessToken: String) {
        this._accessToken = accessToken
    }

    // Signs the request: sorted "key=value" pairs joined by "&", HMAC-MD5 with the client secret
    private fun _getSign(data: UTSJSONObject): String {
        // Each entry becomes a two-element [key, value] array so the pairs can be sorted by key.
        // Values are cast to non-null `Any`, so a null field in `data` would fail here.
        val dataMap = data.toMap();
        val kvPair = UTSArray<UTSArray<Any>>();
        dataMap.forEach({ value: Any?, key: String ->
            kvPair.push(_uA(
                key,
                value as Any
            ));
        });
        // Keys are sorted so the string does not depend on insertion order. For example,
        // {spaceId:"s", method:"m", params:"{}"} signs as "method=m&params={}&spaceId=s".
        val sortedKvPair = kvPair.sort(fun(a: UTSArray<Any>, b: UTSArray<Any>): Number {
            // The comparator orders by plain string comparison of keys. Equal keys cannot occur
            // because they come from one map.
            val keyA = a[0] as String;
            val keyB = b[0] as String;
            if (keyA == keyB) {
                return 0;
            } else if (keyA.compareTo(keyB) > 0) {
                return 1;
            } else {
                return -1;
            }
        });
        val signStr = sortedKvPair.map(fun(pair: UTSArray<Any>): String {
            // The `10` is a radix for numeric values, so the `timestamp` number is written in
            // decimal in the signed string.
            val key = pair[0].toString(10);
            val value = pair[1].toString(10);
            return "${key}=${value}";
        }).join("&");
        // `clientSecret` must be set. The non-null assertion throws before any request is sent if
        // it is missing.
        return hmacMd5(signStr, this.config.clientSecret!!);
    }

    private fun _requestL0(options: UTSJSONObject): UTSPromise<UTSJSONObject> {
        val method = options.get("method")
        val params = options.get("params")
        val spaceId = this.config.spaceId
        // `timestamp` changes on every call, so two identical calls still carry different
        // signatures.
        val data = _uO(
            "method" to method,
            "params" to params,
            "spaceId" to spaceId,
            "timestamp" to Date.now()
        )
        val header = object : UTSJSONObject() {
            var `Content-Type` = "application/json"
        }
        // The token goes into both the body and a header. It is added before signing, so it
        // becomes part of the signed string, for example
        // "method=m&params={}&spaceId=s&timestamp=…&token=t".
        if (this.hasAccessToken) {
            data.set("token", this._accessToken)
            header.set("x-basement-token", this._accessToken)
        }
        // The signature must be computed last, after every field of `data` is final. Adding a
        // field after this line would make the server's check fail.
        header.set("x-serverless-sign", this._getSign(data))
        return UTSPromise<UTSJSONObject>({
            resolve, reject ->
            val requestOptions = RequestOptions(
                url = "${this.config.endpoint}/client",
                data = data,
                header = header,
                method = "POST",
                dataType = "json",
                success = { res: RequestSuccess<Any> ->
                    val resData = res.data as UTSJSONObject
                    var requestId = ""
                    if (resData.get("header") != null) {
                        // The request id is taken first from the `header` object inside the JSON
                        // body. It falls back to the HTTP `request-id` response header only when
                        // that is empty or missing.
                        val dataHeader = resData.get("header") as UTSJSONObject
                        requestId = (if (dataHeader.get("x-serverless-request-id") != null) { dataHeader.get("x-serverless-request-id") }
                        else { "" }) as String
                    }
                    if (requestId == "") {
                        val resHeader = res.header as UTSJSONObject
                        requestId = (if (resHeader.get("request-id") != null) { resHeader.get("request-id") }
                        else { "" }) as String
                    }
                    val unknownNetworkError = createUniCloudError(
                        ERROR_MESSAGE.get("NETWORK_ERROR") as String,
                        ERROR_CODE.get("NETWORK_ERROR") as String,
                        _uO(
                            "requestId" to requestId
                        )
                    )
                    if (resData.get("error") != null) {
                        // A body carrying an `error` object rejects even when the HTTP status is
                        // 2xx. The server's message is used when present, with the server's code
                        // and the request id.
                        val error = resData.get("error") as UTSJSONObject
                        val errMsg = (if (error.get("message") != null) { error.get("message") }
                        else { ERROR_MESSAGE.get("NETWORK_ERROR") }) as String
                        reject(
                            createUniCloudError(
                                errMsg,
                                error.get("code") as String,
                                _uO(
                                    "requestId" to requestId
                                )
                            )
                        )
                        // Returns from the success lambda only, so no further checks run after a
                        // rejection.
                        return@RequestOptions
                    }
                    if (res.statusCode >= 400) {
                        // A status of 400 or more without an `error` body becomes the generic
                        // network error, which still carries the request id.
                        reject(unknownNetworkError)
                        return@RequestOptions
                    }
                    val result = (if (resData.get("data") == null) { UTSJSONObject() }
                    else { resData.get("data") }) as UTSJSONObject
                    resolve(_uO(
                        "success" to true,
                        "result" to result,
                        "requestId" to requestId
                    ))
                },
                fail = { err: RequestFail ->
                    val errMsg = err.errMsg
                    reject(
                        createUniCloudError(
                            errMsg,
                            ERROR_CODE.get("NETWORK_ERROR") as String
                        )
                    )
                }
            )
            val type = UTSAndroid.getGenericType<Any>()
            val clzName = UTSAndroid.getGenericClassName<Any>()
            // The request is sent through the shared `NetworkManager`. The listener receives the
            // same options, so `success` and `fail` above are the only places the promise settles.
            NetworkManager.getInstance().request(
                requestOptions,
                RequestNetworkListener(requestOptions, type, clzName)
            )
        })
    }

    /**
     * Adds token handling on top of `_requestL0`. At most one retry happens: `retried` is true on
     * the second attempt, which turns retrying off.
     */
    internal fun _requestL1(options: UTSJSONObject, retried: Boolean = false): UTSPromise<UTSJSONObject> {
        // With a token already present, this promise resolves at once, and the request goes out
        // without waiting.
        var prepare: UTSPromise<String> = UTSPromise.resolve("")
        var canRetry = true
        // A token fetched just now is not retried. If the server rejects a brand-new token, the
        // error is passed to the caller instead of fetching yet another one.
        if (!this.hasAccessToken) {
            canRetry = false
            prepare = this._getAccessTokenHub.exec()
        }
        if (retried) {
            canRetry = false
        }
        return prepare.then(
            {
                return@then this._requestL0(options)
            }
        ).then(
            {
                res ->
                return@then res
            },
            { e: Exception ->
                val error = e as UniCloudError
                // Only these two codes trigger a refresh. For example, a stored token rejected
                // with "GATEWAY_INVALID_TOKEN" leads to a new token through the hub and a second
                // `_requestL1(options, true)`. If that call fails too, its error is thrown.
                if (error.code == "GATEWAY_INVALID_TOKEN" || error.code == "InvalidParameter.InvalidToken") {
                    if (canRetry) {
                        return@then this._getAccessTokenHub
                            .exec()
                            .then({
                                return@then this._requestL1(options, true)
                            })
                    } else {
                        throw e
                    }
                } else {
                    throw e
                }
            }
        )
    }

    /**
     * Uses `_requestL0` directly, because `_requestL1` would itself need a token first.
     */
    private fun _getAccessToken(): UTSPromise<String> {
        return this._requestL0(
            object : UTSJSONObject() {
                var method = "serverless.auth.user.anonymousAuthorize"
                var params = "{}"
            }
        ).then({
            res ->
            val result = res.get("result") as UTSJSONObject
            val accessToken = result.get("accessToken") as String
            this._setAccessToken(accessToken)
            return@then accessToken
        })
    }

    /**
     * Every token fetch in this class goes through this hub, both the first fetch in `_requestL1`
     * and the refresh after a token error.
     */
    private val _getAccessTokenHub: PromiseHub<String>

    init {
        this._accessToken = ""
        // Set in `init` because the lambda calls `_getAccessToken` on this instance. `NOT_PENDING`
        // is passed as the hub's retry rule.
        this._getAccessTokenHub = PromiseHub(
            fn = {
                return@PromiseHub this._getAccessToken()
            },
            retryRule = PROMISE_RETRY_RULE.NOT_PENDING
        )
    }

    /**
     * The function name and arguments are sent as a JSON string in `params`, not as a nested
     * object. A missing `data` is sent as an empty object.
     */
    override fun callFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
        val name = options.name
        val data = options.data ?: UTSJSONObject()
        return this._requestL1(object : UTSJSONObject() {
            var method = "serverless.function.runtime.invoke"
            var params = JSON.stringify(object : UTSJSONObject() {
                var functionTarget = name
                var functionArgs = data
            })
        }).then( {
            res ->
            val result = res.get("result") as UTSJSONObject
            val requestId = res.get("requestId") as String
            return@then UniCloudCallFunctionResult(result, requestId);
        })
    }

    /**
     * Asks the backend for the storage host, policy, signature and path for one file. The
     * `options` are serialized as the `params` string.
     */
    private fun _getOSSUploadOptionsFromPath(options: UTSJSONObject): UTSPromise<UTSJSONObject> {
        return this._requestL1(object : UTSJSONObject() {
            var method = "serverless.file.resource.generateProximalSign"
            var params = JSON.stringify(options)
        })
    }

    /**
     * Tells the backend that the upload with the given `id` finished. `uploadFile` calls it only
     * when no storage callback URL was issued.
     */
    internal fun _reportOSSUpload(options: UTSJSONObject): UTSPromise<UTSJSONObject> {
        return this._requestL1(object : UTSJSONObject() {
            var method = "serverless.file.resource.report"
            var params = JSON.stringify(options)
        })
    }

    /**
     * Posts the file straight to the storage host with the signed form fields. The promise
     * resolves with an empty object on any status below 400.
     */
    internal fun _uploadFileToOSS(options: UploadToOssOptions): UTSPromise<UTSJSONObject> {
        val url = options.url
        val formData = options.formData
        val name = options.name
        val filePath = options.filePath
        val onUploadProgress = options.onUploadProgress
        return UTSPromise<UTSJSONObject>(fun(resolve, reject){
            val task = uniUploadFile(
                UploadFileOptions(
                    url = url,
                    filePath = filePath,
                    name = name,
                    formData = formData,
                    header = object : UTSJSONObject(){
                        var `X-OSS-server-side-encrpytion` = "AES256"
                    },
                    success = { res ->
                        if (res.statusCode < 400) {
                            resolve(
                                UTSJSONObject()
                            )
                        } else {
                            var errMsg = "file upload failed"
                            // A string response body is used as the error message. Any other body
                            // keeps the generic text.
                            if (UTSAndroid.`typeof`(res.data) == "string") {
                                errMsg = res.data as String
                            }
                            reject(
                                createUniCloudError(
                                    errMsg,
                                    ERROR_CODE.get("UPLOAD_FAILED") as String
                                )
                            )
                        }
                    },
                    fail = {
                        err ->
                        reject(
                            createUniCloudError(
                                err.errMsg,
                                ERROR_CODE.get("UPLOAD_FAILED") as String
                            )
                        )
                    }
                )
            )
            // Progress is wired only when a listener was given. This relies on `uniUploadFile`
            // returning a task, and the task's byte counts are forwarded as loaded and total.
            if (onUploadProgress != null) {
                task!!.onProgressUpdate({
                    res ->
                    onUploadProgress(UniCloudUploadProgress(
                        loaded = res.totalBytesSent,
                        total = res.totalBytesExpectedToSend
                    ))
                })
            }
        })
    }

    override fun uploadFile(options: UniCloudUploadFileOptions): UTSPromise<UniCloudUploadFileResult> {
        val spaceId = this.config.spaceId
        val filePath = options.filePath
        // The path is trimmed first, so leading spaces do not stop the slash check below.
        var cloudPath = options.cloudPath.trim()
        val cloudPathAsRealPath = options.cloudPathAsRealPath ?: false
        val onUploadProgress = options.onUploadProgress
        var ossCallbackUrl = ""
        var fileUrl = ""
        var id = ""

        // Example: with `cloudPathAsRealPath`, "a/b.png" becomes "/a/b.png", and then filename is
        // "b.png" and fileId is "/a/b.png". Without it, the whole trimmed path is sent as
        // filename.
        if (cloudPathAsRealPath && cloudPath.substring(0 as Number, 1 as Number) != "/") {
            cloudPath = "/${cloudPath}"
        }

        val getUploadOptionsParam = object : UTSJSONObject() {
            var env = "public"
        }
        if (cloudPathAsRealPath) {
            getUploadOptionsParam.set("filename", cloudPath.split("/").pop())
            getUploadOptionsParam.set("fileId", cloudPath)
        } else {
            getUploadOptionsParam.set("filename", cloudPath)
        }

        return this._getOSSUploadOptionsFromPath(
            getUploadOptionsParam
        ).then({
            getOSSUploadOptionsRes ->
            val uploadOptionsResult = getOSSUploadOptionsRes.get("result") as UTSJSONObject
            id = uploadOptionsResult.get("id") as String
            // The public URL is built from the CDN domain and object path in the policy reply. It
            // is also returned as `fileID`.
            fileUrl = "https://${uploadOptionsResult.get("cdnDomain").toString()}/${uploadOptionsResult.get("ossPath").toString()}"

            val securityToken = uploadOptionsResult.get("securityToken")
            val accessKeyId = uploadOptionsResult.get("accessKeyId")
            val signature = uploadOptionsResult.get("signature")
            val host = uploadOptionsResult.get("host")
            val ossPath = uploadOptionsResult.get("ossPath")
            val policy = uploadOptionsResult.get("policy")
            // Captured in an outer variable, because the next `then` step picks between callback
            // and report based on it.
            ossCallbackUrl = (if (uploadOptionsResult.get("ossCallbackUrl") != null) {
                uploadOptionsResult.get("ossCallbackUrl")
            } else { "" }) as String
            val formData = _uO(
                "Cache-Control" to "max-age=2592000",
                "Content-Disposition" to "attachment",
                "OSSAccessKeyId" to accessKeyId,
                "Signature" to signature,
                "host" to host,
                "id" to id,
                "Key" to ossPath,
                "policy" to policy,
                "success_action_status" to "200"
            )
            // The security token field is added only when the policy includes one.
            if (securityToken != null) {
                formData.set("x-oss-security-token", securityToken)
            }
            // The callback is Base64 of JSON whose `callbackBody` is itself a JSON string holding
            // fileId and spaceId. The storage service uses it to notify the backend.
            if (ossCallbackUrl != "") {
                val callbackStr = JSON.stringify(object : UTSJSONObject() {
                    var callbackUrl = ossCallbackUrl
                    var callbackBody = JSON.stringify(_uO(
                        "fileId" to id,
                        "spaceId" to spaceId
                    ))
                    var callbackBodyType = "application/json"
                })
                formData.set("callback", toBase64(callbackStr))
            }
            return@then this._uploadFileToOSS(
                UploadToOssOptions(
                    url = "https://${uploadOptionsResult.get("host").toString()}",
                    formData = formData,
                    name = "file",
                    filePath = filePath,
                    onUploadProgress = onUploadProgress
                )
            )
        }).then({
            // With a callback URL the result is returned at once. Otherwise `_reportOSSUpload`
            // must succeed before the result is returned, so a failed report rejects the upload.
            if (ossCallbackUrl != "") {
                UTSPromise.resolve(
                    UniCloudUploadFileResult(
                        filePath = filePath,
                        fileID = fileUrl,
                        fileUrl = fileUrl
                    )
                )
            } else {
                this._reportOSSUpload(_uO(
                    "id" to id
                )).then({
                    return@then UniCloudUploadFileResult(
                        filePath = filePath,
                        fileID = fileUrl,
                        fileUrl = fileUrl
                    )
                })
            }
        })
    }

    /**
     * No request is made. Each file ID in the list is returned unchanged as its own temporary URL,
     * in the same order.
     */
    override fun getTempFileURL(options: UniCloudGetTempFileURLOptions): UTSPromise<UniCloudGetTempFileURLResult> {
        val fileList = options.fileList

        return UTSPromise(fun(resolve, _reject){
            resolve(
                UniCloudGetTempFileURLResult(
                    fileList = fileList.map(fun(item): UniCloudGetTempFileURLResultItem {
                        return UniCloudGetTempFileURLResultItem(
                            fileID = item,
                            tempFileURL = item
                        )
                    })
                )
            )
        })
    }

    /**
     * Throws on every call instead of returning a task.
     */
    override fun connectWebSocket(options: UniCloudConnectWebSocketOptions): SocketTask {
        throw createUniCloudError(
            "Aliyun does not support connectWebSocket API",
            ERROR_CODE.get("SYSTEM_ERROR") as String
        )
    }
}
