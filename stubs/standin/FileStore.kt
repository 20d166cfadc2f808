// Stand-in for the providers' object storage: hands out upload grants (aliyun OSS, tencent COS,
// alipay OSS), takes the multipart uploads that match a grant and serves the stored bytes back.
package standin

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FileStore(private val cloud: StandInCloud) {
    /** An upload the store expects: the form fields it must carry, where its bytes go, the status it gets. */
    private class Grant(val path: String, val fields: Map<String, String>, val status: Int, val onStored: (Map<String, String>) -> Unit = {})

    private val grants = ConcurrentHashMap<String, Grant>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val unreported = ConcurrentHashMap<String, String>()

    /** true: aliyun uploads carry an ossCallbackUrl and report themselves through the OSS callback. */
    @Volatile var aliyunCallback = false

    private fun signature(text: String) = hmac("HmacSHA256", cloud.clientSecret + ":store", text)

    private fun policy(path: String) = Base64.getEncoder().encodeToString(gson.toJson(mapOf("key" to path, "expires" to System.currentTimeMillis() + 600_000)).toByteArray())

    /** aliyun serverless.file.resource.generateProximalSign */
    fun aliyunSign(params: Map<String, Any?>, spaceId: String): Map<String, Any?> {
        val id = UUID.randomUUID().toString()
        val fileId = params["fileId"] as String?
        val ossPath = if (fileId != null) "$spaceId$fileId" else "$spaceId/$id/${params["filename"]}"
        val policy = policy(ossPath)
        val token = UUID.randomUUID().toString()
        val fields = mapOf("Key" to ossPath, "policy" to policy, "Signature" to signature(policy), "OSSAccessKeyId" to "standin-oss", "x-oss-security-token" to token)
        unreported[id] = ossPath
        grants[id] = Grant("/$ossPath", fields, 200) { form ->
            val callback = form["callback"]?.let { parseObject(String(Base64.getDecoder().decode(it))) } ?: return@Grant
            val body = parseObject(callback["callbackBody"] as String)
            unreported.remove(body["fileId"])
            cloud.log.add("oss:callback:${body["fileId"]}")
        }
        val answer = mutableMapOf<String, Any?>("id" to id, "cdnDomain" to "cdn.standin.test", "ossPath" to ossPath, "host" to "$id.oss.standin.test",
            "policy" to policy, "signature" to fields["Signature"], "accessKeyId" to fields["OSSAccessKeyId"], "securityToken" to token)
        if (aliyunCallback) answer["ossCallbackUrl"] = "https://api.next.bspapp.com/oss-callback"
        return answer
    }

    /** aliyun serverless.file.resource.report: the upload of grant `id` is done. */
    fun aliyunReport(params: Map<String, Any?>): Map<String, Any?> {
        val path = unreported.remove(params["id"]) ?: throw FunctionError("FILE_NOT_FOUND", "no upload ${params["id"]} to report")
        if (!files.containsKey("/$path")) throw FunctionError("FILE_NOT_FOUND", "$path was not uploaded")
        return mapOf("id" to params["id"])
    }

    /** tencent storage.getUploadMetadata */
    fun tencentUploadMetadata(env: String, path: String): Map<String, Any?> {
        val id = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        val cosFileId = UUID.randomUUID().toString()
        val authorization = signature("$env/$path:$cosFileId")
        grants[id] = Grant("/$env/$path", mapOf("key" to path, "signature" to authorization, "x-cos-meta-fileid" to cosFileId, "x-cos-security-token" to token), 201)
        return mapOf("url" to "https://cos.standin.test/upload/$id", "authorization" to authorization, "token" to token,
            "fileId" to "cloud://$env.standin-bucket/$path", "cosFileId" to cosFileId)
    }

    /** tencent storage.batchGetDownloadUrl */
    fun tencentDownloadUrls(fileList: List<Map<String, Any?>>): Map<String, Any?> = mapOf("download_list" to fileList.map {
        val fileId = it["fileid"] as String
        val (bucket, path) = fileId.removePrefix("cloud://").split("/", limit = 2)
        mapOf("fileID" to fileId, "tempFileURL" to "https://cdn.standin.test/${bucket.substringBefore(".standin-bucket")}/$path")
    })

    /** The "/" context: alipay's `?post_url` and `?download_url`, uploads, and the stored files. */
    @Suppress("UNCHECKED_CAST")
    fun handle(ex: HttpExchange) {
        val bytes = ex.requestBody.readBytes()
        val query = ex.requestURI.rawQuery
        val path = ex.requestURI.path
        if (query == "post_url" || query == "download_url") {
            val ids = mapOf("x-request-id" to UUID.randomUUID().toString())
            val body = String(bytes)
            if (!cloud.alipayAuthorized(ex, body)) {
                return cloud.reply(ex, 401, mapOf("code" to "InvalidAuthorization", "message" to "bad Authorization"), ids)
            }
            val spaceId = ex.requestHeaders.getFirst("x-from-env-id")
            cloud.log.add("alipay:$query")
            if (query == "post_url") {
                val id = UUID.randomUUID().toString()
                val key = "$spaceId$path"
                val policy = policy(key)
                val fields = mapOf("key" to key, "policy" to policy, "signature" to signature(policy))
                grants[id] = Grant("/$key", fields, 200)
                val form = fields.map { (k, v) -> mapOf("key" to k, "value" to v) }
                return cloud.reply(ex, 200, mapOf("data" to mapOf("file_id" to "cloud://$spaceId$path", "upload_url" to "https://oss.standin.test/upload/$id", "form_data" to form)), ids)
            }
            val list = (parseObject(body)["file_list"] as List<Map<String, Any?>>).map {
                mapOf("file_id" to "cloud://$spaceId/${it["file_id"]}", "download_url" to "https://cdn.standin.test/$spaceId/${it["file_id"]}")
            }
            return cloud.reply(ex, 200, mapOf("data" to mapOf("file_list" to list)), ids)
        }
        if (ex.requestMethod == "POST") {
            val host = ex.requestHeaders.getFirst("X-Original-Host") ?: ""
            val grantId = if (path.startsWith("/upload/")) path.removePrefix("/upload/") else host.substringBefore(".")
            return upload(ex, grantId, bytes)
        }
        val file = files[path] ?: return cloud.reply(ex, 404, mapOf("code" to "FILE_NOT_FOUND", "message" to "$path not found"))
        cloud.reply(ex, 200, file)
    }

    private fun upload(ex: HttpExchange, grantId: String, body: ByteArray) {
        val grant = grants[grantId] ?: return cloud.reply(ex, 403, "no upload was granted here".toByteArray())
        val boundary = (ex.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=", "")
        val form = HashMap<String, String>()
        var file: ByteArray? = null
        // Multipart parts, read byte for byte through ISO-8859-1.
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1)) {
            val head = part.removePrefix("\r\n").substringBefore("\r\n\r\n")
            val content = part.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (head.contains("filename=")) file = content else form[name] = String(content)
        }
        if (file == null || grant.fields.any { (k, v) -> form[k] != v }) {
            return cloud.reply(ex, 403, "the signature or policy fields don't match the upload granted".toByteArray())
        }
        // Each grant serves one upload, and its policy's expiry is never checked, unlike OSS,
        // where a POST policy and signature serve again until the policy's expiration and an
        // expired one is refused.
        grants.remove(grantId)
        files[grant.path] = file
        grant.onStored(form)
        cloud.log.add("store:${grant.path}")
        cloud.reply(ex, grant.status, ByteArray(0))
    }
}
