/*
 * Uploads a 100,000-byte temp file through each provider's client and checks the round trip: the
 * fileID from uploadFile must resolve through getTempFileURL to a URL that serves the same bytes.
 * The upload helper blocks on the client's promise with the get extension from TestCloud. The
 * fetch helper routes through mapHost, so URLs on hosts named in unicloud.hostMap reach the local
 * server. Other tests check the error codes for a missing local file and for a fileID of another
 * space. The last test covers aliyun's two ways of confirming an upload, switched by
 * cloud.files.aliyunCallback and observed in cloud.log.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.mapHost
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.cloud
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.count

class FileTest {
    /**
     * Bytes cycle through 0..250 (it * 7 mod 251), so a truncated or shifted download fails the
     * array comparison; for example, index 36 holds 252 % 251 = 1.
     */
    private val bytes = ByteArray(100_000) { (it * 7 % 251).toByte() }
    /**
     * JUnit builds a new instance for each test method, so each test writes its own copy of the
     * file, which is deleted when the JVM exits.
     */
    private val file = File.createTempFile("upload", ".bin").apply { writeBytes(bytes); deleteOnExit() }

    /**
     * Only the rewritten URL is taken from mapHost's pair, and it is fetched with a plain GET
     * whose body comes back as bytes.
     */
    private fun fetch(url: String): ByteArray = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI(mapHost(url).first)).build(), HttpResponse.BodyHandlers.ofByteArray()).body()

    /**
     * realPath and onProgress go straight into the options; get blocks until the upload promise
     * settles and throws its rejection.
     */
    private fun upload(client: UniCloudUnified, cloudPath: String, realPath: Boolean? = null, onProgress: ((UniCloudUploadProgress) -> Any)? = null) =
        client.uploadFile(UniCloudUploadFileOptions(file.path, cloudPath, realPath, onProgress)).get()

    @Test
    fun uploadsAFileAndServesItAtItsTempUrlOnEveryProvider() {
        for (provider in listOf("aliyun", "tencent", "alipay")) {
            val client = TestCloud.client(provider)
            val progress = mutableListOf<UniCloudUploadProgress>()
            // The list is locked both here and where it is read, because progress reports can
            // arrive on the upload's own thread.
            val uploaded = upload(client, "docs/${UUID.randomUUID()}.bin") { synchronized(progress) { progress.add(it) } }
            val urls = client.getTempFileURL(UniCloudGetTempFileURLOptions(_uA(uploaded.fileID))).get().fileList
            assertEquals(uploaded.fileID, urls[0].fileID, provider)
            assertArrayEquals(bytes, fetch(urls[0].tempFileURL), provider)
            // last() throws if no report arrived, so at least one is required; the final report
            // must be complete (loaded == total) and count more than the 100,000 file bytes.
            val last = synchronized(progress) { progress.last() }
            assertEquals(last.total.toLong(), last.loaded.toLong(), provider)
            assertTrue(last.total.toLong() > bytes.size, provider)
        }
    }

    @Test
    fun aFailedUploadRejectsWithUploadFailed() {
        for (provider in listOf("aliyun", "tencent", "alipay")) {
            // The local path does not exist, so every provider must fail before the cloud path
            // matters and reject with UPLOAD_FAILED.
            val options = UniCloudUploadFileOptions(file.path + ".missing", "docs/missing.bin")
            val error = assertThrows<UniCloudError> { TestCloud.client(provider).uploadFile(options).get() }
            assertEquals("UPLOAD_FAILED", error.code, provider)
        }
    }

    @Test
    fun alipayRefusesAFileOfAnotherSpace() {
        val client = TestCloud.client("alipay")
        // There is no get() here: INVALID_PARAM is expected to be thrown by getTempFileURL itself,
        // before any promise is returned.
        val error = assertThrows<UniCloudError> { client.getTempFileURL(UniCloudGetTempFileURLOptions(UTSArray(listOf("cloud://other-space/a.bin")))) }
        assertEquals("INVALID_PARAM", error.code)
    }

    @Test
    fun aliyunSendsRealPathsWithALeadingSlashAndReportsOnlyWithoutCallback() {
        val client = TestCloud.client("aliyun")
        // cloud.log is shared by every test in the JVM, so the count is taken first and only the
        // difference is compared.
        val reports = count("aliyun:serverless.file.resource.report")
        val name = UUID.randomUUID().toString()
        // With realPath = true, the fileID is expected to be the CDN URL of the space id followed
        // by the cloud path.
        val uploaded = upload(client, "docs/$name.bin", true)
        assertEquals("https://cdn.standin.test/${client._spaceId}/docs/$name.bin", uploaded.fileID)
        assertEquals(reports + 1, count("aliyun:serverless.file.resource.report"))

        // With aliyunCallback on, the upload is expected to be confirmed by an oss:callback: log
        // entry instead of a resource report, so the report count stays at reports + 1; finally
        // restores the shared flag.
        cloud.files.aliyunCallback = true
        try {
            val viaCallback = upload(client, "docs/$name-2.bin")
            // This time the fileID itself is fetched, so it must be a URL that serves the uploaded
            // bytes.
            assertArrayEquals(bytes, fetch(viaCallback.fileID))
            assertEquals(reports + 1, count("aliyun:serverless.file.resource.report"))
            assertFalse(cloud.log.none { it.startsWith("oss:callback:") })
        } finally {
            cloud.files.aliyunCallback = false
        }
    }
}
