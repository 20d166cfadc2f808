/*
 * Provides a cloud client for the Tencent Cloud Base web API. Function calls, upload metadata
 * lookups and temporary URL lookups all go through _requestL1, which awaits an access token from
 * OAuth and then calls _requestL0. _requestL0 stamps the action, a sequence id, a data version and
 * the space id onto the body and POSTs it to one fixed endpoint. A single Store, built per space
 * id, is shared with OAuth and read or reset by _requestL0. Uploading takes two steps: fetch
 * signed upload metadata, then post the file as a form to the URL that metadata returns.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.uploadFile as uniUploadFile
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.OnProgressUpdateResult
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadFileFail
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess
import uts.sdk.modules.DCloudUniWebsocket.SocketTask

class UniCloudTencent: BaseUniCloud {
    override lateinit var config: UniCloudInitOptions
    private lateinit var _store: Store
    private lateinit var _oauth: OAuth

    constructor (options: UniCloudInitOptions) {
        // Only provider and spaceId are copied from the caller's options; any other fields they
        // carry are not kept in config.
        config = UniCloudInitOptions(
            provider = options.provider,
            spaceId = options.spaceId
        )
        // _store must exist before _oauth, because the same Store instance is handed to OAuth.
        _store = Store(options.spaceId)
        _oauth = OAuth(
            OAuthProps(
                env = options.spaceId,
                store = _store
            )
        )
    }

    /**
     * Sends one raw API call without adding a token. It writes into the caller's data object in
     * place, so any existing action, seqId, dataVersion or env keys are overwritten.
     */
    private fun _requestL0(action: String, data: UTSJSONObject): UTSPromise<UTSJSONObject> {
        val tcbTrace: String? = this._store.tcbTrace
        // The same random id goes into both the X-Seqid header and the seqId body field, so the
        // request and its payload carry matching ids.
        val seqId: String = generateRandomString()
        val header: UTSJSONObject = object: UTSJSONObject() {
            var `content-type`: String = "application/json"
            var `X-SDK-Version`: String = "1.3.5"
            var `X-Seqid`: String = seqId
        }

        data["action"] = action
        data["seqId"] = seqId
        data["dataVersion"] = "2019-08-16"
        data["env"] = this.config.spaceId

        // The trace header is sent only when the store holds a non-empty value.
        if (tcbTrace != null && tcbTrace != "") {
            header["X-TCB-Trace"] = tcbTrace
        }

        val clientUrl = "https://tcb-api.tencentcloudapi.com/web?env=" + this.config.spaceId

        return UTSPromise<UTSJSONObject>(
            fun(
                resolve: (res: UTSJSONObject) -> Unit,
                reject: (res: Any?) -> Unit
            ) {
                val options = RequestOptions(
                    url = clientUrl,
                    data = data,
                    header = header,
                    method = "POST",
                    dataType = "json",
                    success = fun(res: RequestSuccess<Any>) {
                        // Assumes the JSON body was parsed into a UTSJSONObject; a missing
                        // requestId becomes an empty string.
                        val resData: UTSJSONObject = res.data as UTSJSONObject
                        val requestId: String = if (resData["requestId"] == null) {
                            ""
                        } else {
                            resData["requestId"] as String
                        }
                        // An HTTP status of 400 or above rejects with the whole response body
                        // stringified as the message, whatever code it holds.
                        if (res.statusCode >= 400) {
                            reject(createUniCloudError(
                                JSON.stringify(resData),
                                ERROR_CODE["NETWORK_ERROR"] as String,
                                _uO("requestId" to requestId)
                            ))
                        } else if (resData["code"] != null) {
                            if (resData["code"] == "ACCESS_TOKEN_DISABLED") {
                                this._store.resetAccessToken()
                            }
                            reject(createUniCloudError(
                                formatErrorMessage(resData["message"] as String),
                                resData["code"] as String,
                                _uO("requestId" to requestId)
                            ))
                        } else {
                            resolve(resData)
                        }
                    },
                    fail = fun(err: RequestFail) {
                        // A transport failure rejects with a network error code and no requestId,
                        // since no response was received.
                        reject(createUniCloudError(err.errMsg, ERROR_CODE["NETWORK_ERROR"] as String))
                    }
                )
                val type = UTSAndroid.getGenericType<Any>()
                val clzName = UTSAndroid.getGenericClassName<Any>()
                NetworkManager.getInstance().request(options, RequestNetworkListener(options, type, clzName))
            }
        )
    }

    /**
     * Adds the token, then delegates to _requestL0. If the token fetch fails, the returned promise
     * rejects before any request is sent. The default data object is created fresh on each call,
     * and access_token is written into it.
     */
    private fun _requestL1(action: String, data: UTSJSONObject = UTSJSONObject()): UTSPromise<UTSJSONObject> {
        return wrapUTSPromise(suspend {
            val accessTokenData = await(this._oauth.getAccessToken())
            data["access_token"] = accessTokenData.accessToken
            this._requestL0(action, data)
        })
    }

    /**
     * The caller's data is JSON-stringified into request_data, so the function receives a string;
     * absent data is sent as "{}". On the way back, response_data is parsed from a string into an
     * object.
     */
    override fun callFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
        val name = options.name
        val data = options.data ?: UTSJSONObject()
        return this._requestL1(
            "functions.invokeFunction",
            object: UTSJSONObject() {
                var function_name = name
                var request_data = JSON.stringify(data)
            }
        ).then(fun(res: UTSJSONObject): UniCloudCallFunctionResult<UTSJSONObject> {
            // requestId stays empty when the response lacks one, and it is still passed into both
            // the result and the error.
            var requestId = ""
            if (res["requestId"] != null) {
                requestId = res["requestId"] as String
            }
            // If data exists but has no response_data, the result is an empty object. If data is
            // missing, the error uses the response's message and code, or the system-error
            // defaults. Throwing inside then() rejects the promise that callFunction returns.
            if (res["data"] != null) {
                val d = res["data"] as UTSJSONObject
                if (d["response_data"] != null) {
                    val responseData = JSON.parseType<UTSJSONObject>(d["response_data"] as String)!!
                    return UniCloudCallFunctionResult<UTSJSONObject>(responseData, requestId)
                } else {
                    return UniCloudCallFunctionResult<UTSJSONObject>(UTSJSONObject(), requestId)
                }
            } else {
                throw createUniCloudError(
                    (if (res["message"] == null) ERROR_MESSAGE["SYSTEM_ERROR"] else res["message"]) as String,
                    (if (res["code"] == null) ERROR_CODE["SYSTEM_ERROR"] else res["code"]) as String,
                    _uO("requestId" to requestId)
                )
            }
        })
    }

    private fun _getUploadMetadata(cloudPath: String): UTSPromise<UTSJSONObject> {
        return this._requestL1("storage.getUploadMetadata", object: UTSJSONObject() {
            var path = cloudPath
        })
        .then(fun(res: UTSJSONObject): UTSJSONObject {
            // requestId is copied from the outer response onto the metadata object, so callers can
            // still read it.
            val metadata = res["data"] as UTSJSONObject
            metadata["requestId"] = res["requestId"]
            return metadata
        })
    }

    override fun uploadFile(options: UniCloudUploadFileOptions): UTSPromise<UniCloudUploadFileResult> {
        val filePath = options.filePath
        val cloudPath = options.cloudPath
        val onUploadProgress = options.onUploadProgress
        // The inner upload promise is returned from then2, so the outer promise settles only when
        // the upload itself finishes.
        return this._getUploadMetadata(cloudPath).then2<UniCloudUploadFileResult>(fun(res: UTSJSONObject): UTSPromise<UniCloudUploadFileResult> {
            val url = res["url"] as String
            val authorization = res["authorization"]
            val token = res["token"]
            val fileId = res["fileId"]
            val cosFileId = res["cosFileId"]
            val seqId = generateRandomString()
            // The signature, token and cosFileId come from the metadata. success_action_status
            // "201" asks storage to answer with 201, which the success handler checks. key uses
            // the same cloudPath that the metadata was requested for.
            val formData = _uO(
                "key" to options.cloudPath,
                "signature" to authorization,
                "x-cos-meta-fileid" to cosFileId,
                "success_action_status" to "201",
                "x-cos-security-token" to token,
                "seqId" to seqId
            )

            return UTSPromise<UniCloudUploadFileResult>(
                fun(
                    resolve: (res: UniCloudUploadFileResult) -> Unit,
                    reject: (res: Any?) -> Unit
                ) {
                    // A new seqId is made here, separate from the one used by the metadata
                    // request.
                    val uploadTask = uniUploadFile(UploadFileOptions(
                        url = url,
                        filePath = filePath,
                        header = object: UTSJSONObject() {
                            var `X-Seqid`: String = seqId
                        },
                        formData = formData,
                        success = fun(res: UploadFileSuccess) {
                            // Any status other than 201, including 200, is treated as a failed
                            // upload, and the body text is put into the message.
                            if (!numberEquals(res.statusCode, 201)) {
                                reject(
                                    createUniCloudError(
                                        "STORAGE_REQUEST_FAIL: " + res.data,
                                        ERROR_CODE["UPLOAD_FAILED"] as String
                                    )
                                )
                            } else {
                                // The resolved fileID comes from the earlier metadata, not from
                                // the upload response. filePath is the local path passed in by the
                                // caller.
                                resolve(UniCloudUploadFileResult(filePath, fileId as String))
                            }
                        },
                        fail = fun(err: UploadFileFail) {
                            reject(
                                createUniCloudError(
                                    err.errMsg,
                                    ERROR_CODE["UPLOAD_FAILED"] as String
                                )
                            )
                        }
                    ))
                    // The progress listener is attached after uploadFile returns the task, and the
                    // task is asserted to be non-null. No listener is registered when the caller
                    // gave no callback.
                    if (onUploadProgress != null) {
                        uploadTask!!.onProgressUpdate(fun(res: OnProgressUpdateResult) {
                            onUploadProgress(UniCloudUploadProgress(loaded = res.totalBytesSent, total = res.totalBytesExpectedToSend))
                        })
                    }
                }
            )
        })
    }

    /**
     * Wraps each requested id as an object with a fileid key. An empty fileList is still sent as
     * an empty file_list.
     */
    override fun getTempFileURL(options: UniCloudGetTempFileURLOptions): UTSPromise<UniCloudGetTempFileURLResult> {
        val fileList: UTSArray<UTSJSONObject> = UTSArray()
        var i: Number = 0
        while (i < options.fileList.length) {
            fileList.push(
                object: UTSJSONObject() {
                    var fileid = options.fileList[i]
                }
            )
            i++
        }
        return this._requestL1("storage.batchGetDownloadUrl", object: UTSJSONObject() {
            var file_list: UTSArray<UTSJSONObject> = fileList
        })
        .then(fun(res: UTSJSONObject): UniCloudGetTempFileURLResult {
            // The error is built up front with the full response text. It is thrown when either
            // data or download_list is missing.
            val err = createUniCloudError(JSON.stringify(res), ERROR_CODE["SYSTEM_ERROR"] as String)
            if (res["data"] == null) {
                throw err
            }
            val d = res["data"] as UTSJSONObject
            if (d["download_list"] == null) {
                throw err
            }
            val downloadList = d["download_list"] as UTSArray<UTSJSONObject>
            val r = UniCloudGetTempFileURLResult(
                fileList = UTSArray()
            )
            var index: Number = 0
            // Result items follow the order of the server's download_list, not the input order.
            // Each entry must hold a string fileID and tempFileURL, or the cast fails.
            while (index < downloadList.length) {
                val file = downloadList[index]
                r.fileList.push(
                    UniCloudGetTempFileURLResultItem(
                        fileID = file["fileID"] as String,
                        tempFileURL = file["tempFileURL"] as String
                    )
                )
                index++
            }
            return r
        })
    }

    /**
     * Always throws. This provider never returns a socket task.
     */
    override fun connectWebSocket(options: UniCloudConnectWebSocketOptions): SocketTask {
        throw createUniCloudError("Tencent does not support connectWebSocket API", ERROR_CODE["SYSTEM_ERROR"] as String)
    }
}
