/*
 * Exercises callFunction against the local test cloud for aliyun, tencent and alipay. It covers
 * results and requestIds, errors from functions and from the server, each provider's token
 * handling, and the client info and uni-id token each call sends. Tests read the server's request
 * counters with count before and after a step. They therefore assert differences, not absolute
 * numbers, and do not depend on which tests ran earlier.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.UTSJSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.cloud
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.count

class CallFunctionTest {
    private val providers = listOf("aliyun", "tencent", "alipay")

    @Test
    fun runsTheFunctionOnEveryProvider() {
        for (provider in providers) {
            val res = TestCloud.client(provider).callFunction(UniCloudCallFunctionOptions("add", TestCloud.json("""{"a":2,"b":40}"""), null)).get()
            // Compared through toLong, so the decoded number's runtime type does not matter.
            assertEquals(42L, (res.result["sum"] as Number).toLong(), provider)
            assertTrue(res.requestId!!.isNotEmpty(), provider)
        }
    }

    @Test
    fun functionAndServerErrorsRejectWithCodeMessageAndRequestId() {
        for (provider in providers) {
            val client = TestCloud.client(provider)
            // The function's own errCode and errMsg surface as code and message, together with the
            // server's requestId.
            val failed = assertThrows<UniCloudError> { client.call("fail", """{"errCode":"E_QUOTA","errMsg":"quota used up"}""") }
            assertEquals("E_QUOTA", failed.code, provider)
            assertTrue(failed.message!!.contains("quota used up"), provider)
            assertTrue(failed.requestId!!.isNotEmpty(), provider)
            // An unknown function name fails with FUNCTION_NOT_FOUND from the server.
            assertEquals("FUNCTION_NOT_FOUND", assertThrows<UniCloudError> { client.call("nope", "{}") }.code, provider)
        }
    }

    @Test
    fun aliyunFetchesItsTokenOnceAndRetriesOnceAfterTheTokenIsRefused() {
        val client = TestCloud.client("aliyun")
        val auth = "aliyun:serverless.auth.user.anonymousAuthorize"
        val before = count(auth)
        client.call("add", """{"a":1}""")
        client.call("add", """{"a":1}""")
        // Two calls cost only one anonymous authorization, because the second call reuses the
        // first call's token.
        assertEquals(before + 1, count(auth))

        cloud.forgetTokens()
        val invokes = count("aliyun:serverless.function.runtime.invoke")
        assertEquals(5L, (client.call("add", """{"a":5}""")["sum"] as Number).toLong())
        assertEquals(before + 2, count(auth))
        // After the server forgets its tokens, the first invoke is refused. The client authorizes
        // again and retries once: two invokes, one more authorization, and the call still returns
        // 5.
        assertEquals(invokes + 2, count("aliyun:serverless.function.runtime.invoke"))

        cloud.forgetTokens()
        // With a lifetime of 0, even the fresh token is refused, so the one retry also fails. That
        // is two more invokes (invokes + 4 in all), after which the refusal code surfaces instead
        // of a third attempt.
        cloud.tokenLifetimeMs = 0
        try {
            assertEquals("GATEWAY_INVALID_TOKEN", assertThrows<UniCloudError> { client.call("add", "{}") }.code)
            assertEquals(invokes + 4, count("aliyun:serverless.function.runtime.invoke"))
        } finally {
            // Restored in finally, so a failing assertion cannot leave zero-lifetime tokens for
            // later tests; 3_600_000 ms is one hour.
            cloud.tokenLifetimeMs = 3_600_000
        }
    }

    @Test
    fun tencentDropsItsTokenAfterAccessTokenDisabled() {
        val client = TestCloud.client("tencent")
        client.call("add", "{}")
        cloud.forgetTokens()
        // Unlike aliyun, the refused call is not retried and fails with ACCESS_TOKEN_DISABLED. The
        // next call then signs in again, exactly once.
        assertEquals("ACCESS_TOKEN_DISABLED", assertThrows<UniCloudError> { client.call("add", "{}") }.code)
        val signIns = count("tencent:signin")
        client.call("add", "{}")
        assertEquals(signIns + 1, count("tencent:signin"))
    }

    @Test
    fun everyCallCarriesClientInfoAndTheStoredToken() {
        val client = TestCloud.client("alipay")
        client.setCustomClientInfo(TestCloud.json("""{"appId":"custom-app","channel":"store"}"""))
        try {
            var event = client.call("echo", """{"x":1}""")["event"] as UTSJSONObject
            val clientInfo = event["clientInfo"] as UTSJSONObject
            assertEquals("store", clientInfo["channel"])
            // appId stays the configured app's own value even though the custom info sets
            // custom-app, while other custom fields such as channel pass through.
            assertEquals("__UNI__STANDIN", clientInfo["appId"])
            // With no stored uni-id token, the event lacks the uniIdToken key entirely.
            assertFalse(event.keys().contains("uniIdToken"))

            setUniIdToken("user-token", 0)
            event = client.call("echo", "{}")["event"] as UTSJSONObject
            assertEquals("user-token", event["uniIdToken"])
        } finally {
            client.setCustomClientInfo(UTSJSONObject())
            // Both globals are reset, so later tests start with empty client info and no token.
            setStorageSync(UNI_ID_TOKEN_KEY, null)
        }
    }
}
