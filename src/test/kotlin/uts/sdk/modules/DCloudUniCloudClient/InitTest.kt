/*
 * Checks that UniCloudUnified picks its client class from the provider string and rejects bad
 * options while it is being built, so most failures here are thrown by the constructor rather than
 * by a promise.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.await
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class InitTest {
    /**
     * Only the provider and clientSecret vary; the other fields are fixed, and accessKey is
     * changed after the options are built when a test needs it.
     */
    private fun options(provider: String, clientSecret: String? = null) = UniCloudInitOptions(
        provider, null, "space-1", clientSecret, "http://127.0.0.1:1", "app-1", "ak", "sk", null
    )

    @Test
    fun buildsTheClientOfEachProvider() {
        assertTrue(UniCloudUnified(options("aliyun", "secret"))._client is UniCloudAliyun)
        assertTrue(UniCloudUnified(options("tencent"))._client is UniCloudTencent)
        assertTrue(UniCloudUnified(options("alipay"))._client is UniCloudAlipay)
        // An empty provider still builds a client, but a call through it is expected to reject
        // with SYSTEM_ERROR once awaited.
        val dummy = UniCloudUnified(options(""))
        val error = assertThrows<UniCloudError> {
            runBlocking { dummy.callFunction(UniCloudCallFunctionOptions("add", null, null)).await() }
        }
        assertEquals("SYSTEM_ERROR", error.code)
    }

    @Test
    fun refusesMissingSecretAndUnknownProvider() {
        // aliyun without clientSecret and alipay without accessKey give PARAM_REQUIRED; an unknown
        // provider gives INVALID_PARAM.
        assertEquals("PARAM_REQUIRED", assertThrows<UniCloudError> { UniCloudUnified(options("aliyun")) }.code)
        val noAccessKey = options("alipay").also { it.accessKey = null }
        assertEquals("PARAM_REQUIRED", assertThrows<UniCloudError> { UniCloudUnified(noAccessKey) }.code)
        assertEquals("INVALID_PARAM", assertThrows<UniCloudError> { UniCloudUnified(options("azure")) }.code)
    }
}
