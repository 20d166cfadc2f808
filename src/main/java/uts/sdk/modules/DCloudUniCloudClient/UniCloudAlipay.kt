/*
 * Client for a cloud-function backend that signs each HTTP request with HMAC-SHA256 and uses it
 * for function calls, file uploads, temporary download links and WebSocket connections.
 * callFunction, getTempFileURL and the first step of uploadFile each build a request object with
 * method, pathname, search, headers and body. They pass it through _requestL1 to _requestL0, which
 * adds identity and tracing headers, computes Authorization with _getAuthorization and sends it
 * with uni request. WebSocket URLs carry their signature in the query string instead of a header.
 * All signing reads accessKey and secretKey from config, which is fixed once in the constructor.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.connectSocket as uni_connectSocket
import io.dcloud.uniapp.extapi.request as uni_request
import io.dcloud.uniapp.extapi.uploadFile as uni_uploadFile
import io.dcloud.uts.*
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniWebsocket.ConnectSocketOptions
import uts.sdk.modules.DCloudUniWebsocket.SocketTask

open class UniCloudAlipay: BaseUniCloud {
  /**
   * Rebuilt in the constructor from the caller's options with endpoint and wsEndpoint filled in;
   * every request URL and signature reads from it.
   */
  override lateinit var config: UniCloudInitOptions

  constructor(options: UniCloudInitOptions) : super() {
    val provider = options.provider;
    val spaceId = options.spaceId;
    val spaceAppId = options.spaceAppId;
    val accessKey = options.accessKey;
    val secretKey = options.secretKey;
    // Without an explicit endpoint, spaceId becomes the leftmost host label of a fixed default
    // domain, for both the HTTP and the WebSocket host.
    val endpoint = options.endpoint ?: "https://${spaceId}.api-hz.cloudbasefunction.cn"
    val wsEndpoint = options.wsEndpoint ?: "wss://${spaceId}.api-hz.cloudbasefunction.cn"

    this.config = UniCloudInitOptions(provider = provider, spaceId = spaceId, spaceAppId = spaceAppId, accessKey = accessKey, secretKey = secretKey, endpoint = endpoint, wsEndpoint = wsEndpoint
    )
  }

  /**
   * Canonical text is method, query without a leading ?, sorted key:value header lines, a blank
   * line, semicolon-joined header names and the SHA-256 of the body. That text is hashed, wrapped
   * with the algorithm name and timestamp, and HMAC-signed with secretKey. accessKey and secretKey
   * must be non-null or the !! throws.
   */
  private fun _getAuthorization(method: String, pathname: String, search: String, headers: UTSJSONObject, body: String, timestamp: Number): String{
    // These tracing headers are still sent but left out of the signature, so their per-request
    // values do not affect it.
    val ignoreHeaderKey = _uA(
      "x-alipay-cloud-mode",
      "x-alipay-source",
      "x-request-id",
      "x-alipay-callid",
      "x-trace-id"
    )
    val headersMap = headers.toMap()
    var headerKeyArr = _uA<String>()
    var headerKvArr = _uA<String>()
    headersMap.forEach { value, key ->
      if(ignoreHeaderKey.indexOf(key) != -1){
        return@forEach
      }
      headerKeyArr.push(key)
    }
    // 调整以字母序从小到大
    headerKeyArr.sort()
    // Lines are built from the already sorted names, so the header lines and the SignedHeaders
    // list follow the same order.
    headerKeyArr.forEach { key, _ ->
      headerKvArr.push("$key:${headers.get(key).toString(10)}")
    }
    val headerKeyStr = headerKeyArr.join(";")
    val paramHash = sha256("${method.toUpperCase()}\n${pathname}\n${search.replace(UTSRegExp("^\\?", ""), "")}\n${headerKvArr.join("\n")}\n\n${headerKeyStr}\n${sha256(body)}\n");
    val algorithm = "HMAC-SHA256"
    val signStr = "${algorithm}\n${timestamp.toString(10)}\n${paramHash}\n"
    val sign = hmacSha256(signStr, config.secretKey!!)
    return "${algorithm} Credential=${config.accessKey!!}, SignedHeaders=${headerKeyStr}, Signature=${sign}"
  }

  /**
   * Sends one signed request; method, pathname, search, headers and body are all required and cast
   * without checks. Caller headers are copied over the defaults before signing, so they can
   * replace any default. Resolves with success, the parsed JSON body as result, and the response's
   * x-request-id.
   */
  private fun _requestL0(options: UTSJSONObject): UTSPromise<UTSJSONObject>{
    val method = options.get("method") as String;
    val pathname = options.get("pathname") as String;
    val search = options.get("search") as String;
    var headers = options.get("headers") as UTSJSONObject;
    val body = options.get("body") as String;
    // One timestamp feeds the instance id, the client timestamp header and the signature, so
    // headers and signature agree.
    val timestamp = Date.now();
    // A single UUID fills all three tracing headers, none of which is signed.
    val uuid = generateUUID()
    var realHeaders = _uO(
      "x-from-app-id" to config.spaceAppId,
      "x-from-env-id" to config.spaceId,
      "x-to-env-id" to config.spaceId,
      "x-from-instance-id" to (timestamp + ""),
      "x-client-timestamp" to (timestamp + ""),
      // headers 中事先声明 function 名称
      "x-from-function-name" to (headers.get("x-to-function-name") ?: ""),
      // 等于固定值，用于区分服务端 HTTP API 请求类型
      "x-alipay-source" to "client",
      // 建议使用跟 x-alipay-callid 一样的 uuid
      "x-request-id" to uuid,
      "x-alipay-callid" to uuid,
      "x-trace-id" to uuid
    )
    headers.toMap().forEach { value, key ->
      realHeaders.set(key, value)
    }
    val authorization = _getAuthorization(
      method,
      pathname,
      search,
      realHeaders,
      body,
      timestamp
    );
    // Added after signing, so Authorization is not itself in the signed header list.
    realHeaders.set("Authorization", authorization);

    val url = "${config.endpoint}${pathname}${search}"

    return UTSPromise { resolve, reject ->
      realHeaders.set("content-type", "application/json")
      uni_request<Any>(RequestOptions(
        url = url,
        data = body,
        header = realHeaders,
        method = method,
        dataType = "json",
        success = res@ { res ->
          var data: UTSJSONObject = res.data as UTSJSONObject;
          var header: UTSJSONObject = res.header as UTSJSONObject;
          var statusCode: Number? = res.statusCode;
          // A missing x-request-id becomes an empty string, so errors and results always carry a
          // string id.
          var requestId: String = (if(header.get("x-request-id") != null) header.get("x-request-id") else "") as String;
          var unknownNetworkError = createUniCloudError(
            ERROR_MESSAGE["NETWORK_ERROR"] as String,
            ERROR_CODE["NETWORK_ERROR"] as String,
            _uO("requestId" to requestId)
          )

          // No status code at all is treated as a network error carrying the request id.
          if(statusCode == null){
            reject(unknownNetworkError)
            return@res
          }

          // For error statuses the code comes from code, then errCode, then the SYSTEM_ERROR
          // default; the message from message, then errMsg, then the default.
          if(statusCode >= 400){
            var dataErrCode: Any? = if(data.get("code") == null) data["errCode"] else data["code"];
            var dataErrMsg: Any? = if(data.get("message") == null) data.get("errMsg") else data.get("message");
            if(dataErrCode == null) {
              dataErrCode = ERROR_CODE["SYSTEM_ERROR"];
            }
            if(dataErrMsg == null) { 
              dataErrMsg = ERROR_MESSAGE["SYSTEM_ERROR"]
            }
            reject(createUniCloudError(
              dataErrMsg as String, 
              dataErrCode as Any, 
              _uO("requestId" to requestId)
            ))
          }
          resolve(
            _uO(
              "success" to true,
              "result" to data,
              "requestId" to requestId
            )
          )
        },
        fail = {
          reject(
            createUniCloudError(
              message = it.errMsg,
              errCode = ERROR_CODE["NETWORK_ERROR"] as String
            )
          )
        }
      ))
    }

  }

  /**
   * Thin pass-through; callFunction, uploadFile and getTempFileURL reach _requestL0 only through
   * this layer.
   */
  private fun _requestL1(options: UTSJSONObject): UTSPromise<UTSJSONObject>{
    return _requestL0(options)
  }

  /**
   * Posts the JSON-encoded data, or an empty object when data is null, to the invoke path. The
   * function name travels in x-to-function-name, which _requestL0 also copies into
   * x-from-function-name. Resolves with the response body as result and the request id.
   */
  override fun callFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>>{
    val name = options.name;
    val data = options.data ?: UTSJSONObject();
    val req = object: UTSJSONObject() {
      var method = "POST";
      var pathname = "/functions/invokeFunction";
      var search = "";
      var headers = object : UTSJSONObject(){
        var `x-to-function-name` = name
      }
      var body = JSON.stringify(data)
    }

    return _requestL1(req).then(fun(res): UniCloudCallFunctionResult<UTSJSONObject>{
      var result = res.get("result") as UTSJSONObject;
      val requestId = res.get("requestId") as String
      return UniCloudCallFunctionResult(
        result,
        requestId
      )
    })
  }

  /**
   * Asks the backend for an upload target for cloudPath. A leading slash is stripped and exactly
   * one re-added, so "a/b.png" and "/a/b.png" both become "/a/b.png". Resolves with result.data,
   * from which uploadFile reads file_id, upload_url and form_data.
   */
  private fun _getOSSUploadOptionsFromPath(options: UTSJSONObject): UTSPromise<UTSJSONObject>{
    val req = object: UTSJSONObject() {
      var method = "GET";
      var pathname = "/" + (options.get("cloudPath") as String).replace(UTSRegExp("^\\/", ""), "");
      var search = "?post_url";
      var headers = object : UTSJSONObject(){
        var `x-alipay-cloud-mode` = "oss";
        var `x-data-api-type` = "oss";
        // Expiry is now plus 60 seconds, sent as a millisecond timestamp string.
        var `x-expire-timestamp` = (Date.now() + 60 * 1000) + ""
      }
      var body = ""
    }

    return _requestL1(req).then(fun(res): UTSJSONObject {
      return ((res.get("result") as UTSJSONObject).get("data") as UTSJSONObject)
    })
  }

  /**
   * Uploads the local file as a multipart form to url with the given form fields. Any status below
   * 400 resolves with an empty object; otherwise it rejects with UPLOAD_FAILED, using the response
   * body as the message when it is a string.
   */
  internal fun _uploadFileToOSS(options: UploadToOssOptions1): UTSPromise<UTSJSONObject>{
    val url = options.url;
    val formData = options.formData;
    var filePath = options.filePath;
    var onUploadProgress = options.onUploadProgress;

    return UTSPromise{ resolve, reject -> 
      var uploadTask = uni_uploadFile(UploadFileOptions(
        url = url,
        filePath = filePath,
        formData = formData,
        success = { res -> 
          if(res.statusCode < 400) {
            resolve(UTSJSONObject())
          }else{
            val errMsg = if(UTSAndroid.`typeof`(res.data) == "string") res.data else "file upload failed";
            reject(createUniCloudError(
              message = errMsg,
              errCode = ERROR_CODE["UPLOAD_FAILED"] as String
            ))
          }
        },
        fail = { err -> 
          reject(createUniCloudError(
            message = err.errMsg,
            errCode = ERROR_CODE["UPLOAD_FAILED"] as String
          ))
        }
      ))

      // The progress listener is attached to the task after the upload starts, forwarding only the
      // bytes sent and the bytes expected.
      if(onUploadProgress != null){
        uploadTask!!.onProgressUpdate { res -> onUploadProgress!!(UniCloudUploadProgress(res.totalBytesSent, res.totalBytesExpectedToSend)) }
      }
    }
  }

  /**
   * Two steps: a signed request obtains file_id, upload URL and form fields, then the file goes
   * straight to that URL. Resolves with the local filePath and the file_id.
   */
  override fun uploadFile(options: UniCloudUploadFileOptions): UTSPromise<UniCloudUploadFileResult>{
    val filePath = options.filePath;
    val cloudPath = options.cloudPath.trim();
    val onUploadProgress = options.onUploadProgress;

    val getUploadOptionsParam = _uO("cloudPath" to cloudPath)

    // Set in the first step so the final step can return it after the upload resolves.
    var fileID: String = "";

    return _getOSSUploadOptionsFromPath(getUploadOptionsParam).then(fun(getOSSUploadOptionsRes): UTSPromise<UTSJSONObject>{
      fileID = getOSSUploadOptionsRes.get("file_id") as String
      val uploadUrl = getOSSUploadOptionsRes.get("upload_url") as String
      val formData = getOSSUploadOptionsRes.get("form_data") as UTSArray<UTSJSONObject>
      var realFormData = UTSJSONObject()
      // form_data arrives as a list of key/value objects and is flattened into one object; for a
      // repeated key the last value wins.
      formData.forEach { item -> 
        realFormData.set(item.get("key") as String, item.get("value") as String )
      }
      val uploadFileToOSSOptions = UploadToOssOptions1(
        url = uploadUrl, 
        formData = realFormData, 
        filePath = filePath
      )
      if(onUploadProgress != null){
        uploadFileToOSSOptions.onUploadProgress = onUploadProgress
      }
      return _uploadFileToOSS(uploadFileToOSSOptions);
    }) .then(fun(): UniCloudUploadFileResult{
      return UniCloudUploadFileResult(
        filePath,
        fileID
      )
    });
  }

  private fun _fileIDToCloudPath(fileID: String): String{
    var filePath = fileID.trim().replace(UTSRegExp("^cloud:\\/\\/", ""), "")
    val n = filePath.indexOf("/");
    if (n <= 0) {
      throw createUniCloudError(
        message = "Invalid fileID: $fileID",
        errCode = ERROR_CODE["INVALID_PARAM"] as String
      )
    }
    var spaceId = filePath.substring(0, n);
    var cloudPath = filePath.substring(n + 1);

    if (spaceId != config.spaceId) {
      throw createUniCloudError(
        message = "Invalid fileID: ${fileID}",
        errCode = ERROR_CODE["INVALID_PARAM"] as String
      )
    }

    return cloudPath
  }

  /**
   * Every fileID is converted before any request, so one invalid ID throws synchronously and
   * nothing is sent. Each entry carries an expire value of 600. The reply's file_list is mapped to
   * file_id and download_url pairs in the order returned.
   */
  override fun getTempFileURL(options: UniCloudGetTempFileURLOptions): UTSPromise<UniCloudGetTempFileURLResult> {
    var cloudPathList = options.fileList.map(fun(item): UTSJSONObject {
      return _uO(
        "file_id" to _fileIDToCloudPath(item),
        "expire" to 600
      )
    })

    val req = object: UTSJSONObject(){
      var method = "POST";
      var pathname = "/";
      var search = "?download_url";
      var headers = object : UTSJSONObject(){
        var `x-alipay-cloud-mode` = "oss";
        var `x-data-api-type` = "oss";
        var `x-expire-timestamp` = (Date.now() + 60 * 1000)
      }
      var body = JSON.stringify(object : UTSJSONObject() {
        var file_list = cloudPathList
      })
    }

    return _requestL1(req).then(fun(res): UniCloudGetTempFileURLResult {
      var result = (res.get("result") as UTSJSONObject).get("data") as UTSJSONObject
      var fileList = result.get("file_list") as UTSArray<UTSJSONObject>
      var tempFileList = fileList.map(fun(item): UniCloudGetTempFileURLResultItem{
        return UniCloudGetTempFileURLResultItem(
          item.get("file_id") as String,
          item.get("download_url") as String
        )
      })
      return UniCloudGetTempFileURLResult(tempFileList)
    })

  }

  /**
   * Builds a WebSocket URL signed in its query. The caller's query is merged with accessKeyId, a
   * fresh nonce and a millisecond timestamp. The fixed fields that are present are sorted, joined
   * with &, and joined by newlines with the URI and host line. That text is hashed and HMAC-signed
   * with secretKey.
   */
  private fun _getWebSocketURL(name: String, _query: UTSJSONObject?): String{
    var query = _query ?: UTSJSONObject()
    var uri = "/ws/function/${name}"
    val host = config.wsEndpoint?.replace(UTSRegExp("^ws(s)?:\\/\\/", ""), "")
    var signedQuery = Object.assign(
      UTSJSONObject(),
      query,
      _uO(
        "accessKeyId" to config.accessKey!!,
        "signatureNonce" to generateUUID(),
        "timestamp" to Date.now().toString(10)
      )
    ) as UTSJSONObject

    // authorization is signed only when the caller's query supplies it; absent fields become empty
    // strings and are filtered out below.
    var querySignFields = _uA(
      "accessKeyId",
      "authorization",
      "signatureNonce",
      "timestamp"
    ).sort()

    var querySignPairs = querySignFields.map(fun(t) : String{
      return  if (signedQuery.get( t ) != null) { "${t}=" + (signedQuery.get( t ) as String) } else ""
    }).filter(fun (key): Boolean{
      return key != ""
    })
    var querySignString = querySignPairs.join("&")
    var queryStringToSign = _uA(
      uri,
      querySignString,
      "host:${host}"
    ).join("\n")
    var queryStringHash = sha256( queryStringToSign )
    var stringToSign = _uA(
      "HMAC-SHA256",
      queryStringHash
    ).join("\n")
    var signature = hmacSha256(stringToSign , config.secretKey!! )

    // Every merged key, including caller keys, is sent URL-encoded, but only the fields above are
    // signed; each value must be a String for the cast to succeed.
    var queryKeys = _uA<String>()
    for (key in resolveUTSKeyIterator(signedQuery)) {
      queryKeys.push(key)
    }

    var queryString = queryKeys.map(fun(key): String {
      return "${key}=${encodeURIComponent(signedQuery.get(key) as String)}"
    }).join("&")

    // The signature is appended after the encoded query as the last parameter.
    return "${config.wsEndpoint!!}${uri}?${queryString}&signature=${signature}"
  }

  /**
   * Opens the socket with the signed URL; complete does nothing, so connection outcome is seen
   * only through the returned SocketTask.
   */
  override fun connectWebSocket(options: UniCloudConnectWebSocketOptions): SocketTask{
    var name = options.name;
    var query = options.query;
    var websocketURL = _getWebSocketURL(name, query);
    return uni_connectSocket(ConnectSocketOptions(
      url = websocketURL,
      complete = { _ -> }
    )) as SocketTask
  }
}
