/*
 * Covers the secure network layer: client keys, signed calls to the functions listed in
 * unicloud.verifyClientFunctions, and the secretType values request, response and both. The cloud
 * side is tuned through cloud.functions: which functions demand a valid sign, whether answers are
 * encrypted, and what the function last received. reset restores both those settings and the
 * system properties after every test, since both are shared by the whole JVM. A client's key state
 * is read through _secureNetworkManager.hasClientKey.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.SECURE_SUBJECT
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.cloud
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.count

class SecureNetworkTest {
    @AfterEach
    fun reset() {
        System.clearProperty("unicloud.verifyClientFunctions")
        System.clearProperty("unicloud.dev")
        System.clearProperty("unicloud.debuggerInfo")
        cloud.functions.verifyClientFunctions.clear()
        cloud.functions.encryptResponses = true
    }

    private fun hasKey(client: UniCloudUnified) = client._secureNetworkManager.hasClientKey().get()

    @Test
    fun aVerifiedCallFetchesAKeyOnceAndReachesTheFunctionOnlyWithAValidSign() {
        // The cloud demands a sign for add, but the client property is not yet set, so the
        // unsigned call is answered with errCode 70011 instead of being rejected.
        cloud.functions.verifyClientFunctions.add("add")
        val client = TestCloud.client("aliyun")
        val refused = client.call("add", """{"a":1}""")
        assertEquals(70011L, (refused["errCode"] as Number).toLong())

        // Once the client knows that add needs a sign, the two calls cost three invokes: one to
        // fetch the key, which happens only once, and one for each call.
        System.setProperty("unicloud.verifyClientFunctions", "add")
        val invokes = count("aliyun:serverless.function.runtime.invoke")
        assertEquals(3L, (client.call("add", """{"a":1,"b":2}""")["sum"] as Number).toLong())
        assertEquals(4L, (client.call("add", """{"a":4}""")["sum"] as Number).toLong())
        assertEquals(invokes + 3, count("aliyun:serverless.function.runtime.invoke"))
        assertTrue(hasKey(client))
    }

    @Test
    fun secretTypesEncryptTheirHalf() {
        for (provider in listOf("aliyun", "tencent", "alipay")) {
            val client = TestCloud.client(provider)
            // With both, the function must see the secret field as it was sent, while the request
            // on the wire carried only an encrypted content string.
            val both = client.call("echo", """{"secret":"s3"}""", "both")
            assertEquals("s3", (both["event"] as UTSJSONObject)["secret"], provider)
            assertFalse(cloud.functions.lastReceived.containsKey("secret"), provider)
            assertTrue(cloud.functions.lastReceived["content"] is String, provider)
        }
        val client = TestCloud.client("alipay")
        // request encrypts only the way in, so content arrives as a string; response leaves the
        // request plain, so content arrives as the parsed object with a = 7.
        assertEquals(7L, (client.call("add", """{"a":7}""", "request")["sum"] as Number).toLong())
        assertTrue(cloud.functions.lastReceived["content"] is String)
        assertEquals(7L, (client.call("add", """{"a":7}""", "response")["sum"] as Number).toLong())
        assertEquals(7L, ((cloud.functions.lastReceived["content"] as Map<*, *>)["a"] as Number).toLong())
    }

    @Test
    fun anUnknownKeyIsFetchedAnewAndTheCallRetriedOnce() {
        System.setProperty("unicloud.verifyClientFunctions", "add")
        val client = TestCloud.client("tencent")
        client.call("add", """{"a":1}""")
        // After forgetClientKeys, the cloud no longer knows the key the client holds.
        cloud.functions.forgetClientKeys()
        val calls = count("tencent:functions.invokeFunction")
        assertEquals(2L, (client.call("add", """{"a":2}""")["sum"] as Number).toLong())
        // the refused call, the new key, the retry
        assertEquals(calls + 3, count("tencent:functions.invokeFunction"))
    }

    @Test
    fun aFailingKeyRequestRejectsAndStoresNoKey() {
        val client = TestCloud.client("alipay")
        // The payload key is replaced so that the client key payload can't be read; finally
        // restores the value that TestCloud set once for the JVM.
        val payloadKey = System.getProperty("unicloud.appPayloadKey")
        System.setProperty("unicloud.appPayloadKey", java.util.Base64.getEncoder().encodeToString(ByteArray(32)))
        try {
            // The rejection carries code 70003, the given message and SECURE_SUBJECT, and the
            // client must hold no key afterwards.
            val error = assertThrows<UniCloudError> { client.call("echo", "{}", "both") }
            assertEquals(70003, (error.code as Number).toInt())
            assertEquals("the client key payload can't be read", error.message)
            assertEquals(SECURE_SUBJECT, error.subject)
            assertFalse(hasKey(client))
        } finally {
            System.setProperty("unicloud.appPayloadKey", payloadKey)
        }
    }

    @Test
    fun anEncryptedAnswerWithoutContentRejects() {
        // With plain answers from the cloud, a response secretType must reject with code 20000.
        cloud.functions.encryptResponses = false
        val error = assertThrows<UniCloudError> { TestCloud.client("aliyun").call("add", "{}", "response") }
        assertEquals("secure network failed", error.message)
        assertEquals(20000, (error.code as Number).toInt())
    }

    @Test
    fun callsWithASecretTypeNeverGoToTheLocalServer() {
        System.setProperty("unicloud.dev", "true")
        System.setProperty("unicloud.debuggerInfo", """{"address":["127.0.0.1"],"servePort":${cloud.port}}""")
        assertEquals("cloud", TestCloud.client("aliyun").call("echo", "{}", "both")["ranOn"])
    }
}
