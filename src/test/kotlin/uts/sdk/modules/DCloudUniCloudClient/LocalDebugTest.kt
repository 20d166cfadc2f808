/*
 * Exercises dev-mode routing: with the unicloud.dev and unicloud.debuggerInfo system properties
 * set, a call is expected to go to a local server that can run the function, and otherwise to the
 * cloud. devMode writes both properties. leaveDevMode clears them after every test, because system
 * properties are global to the JVM. The ranOn value in the result shows where a call ran, and
 * cloud.log records the local checks.
 */
package uts.sdk.modules.DCloudUniCloudClient

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.cloud

class LocalDebugTest {
    private fun devMode(vararg addresses: String) {
        System.setProperty("unicloud.dev", "true")
        System.setProperty("unicloud.debuggerInfo",
            """{"address":[${addresses.joinToString(",") { "\"$it\"" }}],"servePort":${cloud.port}}""")
    }

    @AfterEach
    fun leaveDevMode() {
        System.clearProperty("unicloud.dev")
        System.clearProperty("unicloud.debuggerInfo")
    }

    /**
     * call blocks and throws on rejection, so this returns the ranOn field only for a successful
     * result.
     */
    private fun ranOn(client: UniCloudUnified, name: String) = client.call(name, """{"a":1}""")["ranOn"]

    @Test
    fun runsLocallyWhatTheLocalServerCanRunAndTheRestInTheCloud() {
        devMode("127.0.0.1")
        val client = TestCloud.client("aliyun")
        // echo is expected to be runnable locally and add not, so add falls back to the cloud; the
        // log line names the provider, the space and the function that were checked.
        assertEquals("local", ranOn(client, "echo"))
        assertTrue(cloud.log.contains("local:check:aliyun:${client._spaceId}:echo"))
        assertEquals("cloud", ranOn(client, "add"))
    }

    @Test
    fun probesTheAddressesInOrderAndFallsBackToTheCloud() {
        devMode("127.0.0.2", "127.0.0.1")
        assertEquals("local", ranOn(TestCloud.client("tencent"), "echo"))
        devMode("127.0.0.2")
        assertEquals("cloud", ranOn(TestCloud.client("tencent"), "echo"))
        devMode("127.0.0.1")
        // debuggerInfo alone is not enough: without unicloud.dev, the call goes to the cloud.
        System.clearProperty("unicloud.dev")
        assertEquals("cloud", ranOn(TestCloud.client("tencent"), "echo"))
    }

    @Test
    fun aFailedOrUnknownCheckRejectsWithSystemError() {
        devMode("127.0.0.1")
        // checkAnswers sets the answer the local check gives for echo; both answers must reject
        // with SYSTEM_ERROR, the second one naming its code in the message, and finally removes
        // the entry from the shared map.
        cloud.checkAnswers["echo"] = "NO_ANSWER"
        try {
            assertEquals("SYSTEM_ERROR", assertThrows<UniCloudError> { TestCloud.client("alipay").call("echo", "{}") }.code)
            cloud.checkAnswers["echo"] = "DISK_FULL"
            val error = assertThrows<UniCloudError> { TestCloud.client("alipay").call("echo", "{}") }
            assertEquals("SYSTEM_ERROR", error.code)
            assertTrue(error.message!!.contains("DISK_FULL"))
        } finally {
            cloud.checkAnswers.remove("echo")
        }
    }

    /**
     * The timeout fails the test if a failing local call hangs instead of rejecting.
     */
    @Test
    @Timeout(30)
    fun aLocalFunctionsFailureRejectsWithItsCodeAndMessage() {
        devMode("127.0.0.1")
        // The data tells the fail function which error to raise; its errCode and errMsg must come
        // through unchanged.
        val error = assertThrows<UniCloudError> { TestCloud.client("aliyun").call("fail", """{"errCode":"E_LOCAL","errMsg":"local failure"}""") }
        assertEquals("E_LOCAL", error.code)
        assertEquals("local failure", error.message)
        assertTrue(cloud.log.contains("local:fail"))
        // An empty errCode is not passed on: the rejection uses NETWORK_ERROR instead.
        val noCode = assertThrows<UniCloudError> { TestCloud.client("aliyun").call("fail", """{"errCode":"","errMsg":"no code"}""") }
        assertEquals("NETWORK_ERROR", noCode.code)
    }
}
