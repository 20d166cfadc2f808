/*
 * Tests the alipay WebSocket path and the push callbacks. Socket callbacks fill blocking queues
 * that the test polls for up to five seconds, because messages and errors arrive on other threads.
 * Push tests register callbacks with internalOnPushMessage and fire them through receivePush from
 * DCloudUniPush. They switch off its global pushEnabled flag to make getting the client id fail.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.cloud
import uts.sdk.modules.DCloudUniPush.pushEnabled
import uts.sdk.modules.DCloudUniPush.receivePush

class SocketAndPushTest {
    @Test
    fun aSignedAlipaySocketRunsTheFunctionOnEachMessage() {
        // The client is built directly, not through TestCloud.client, so that the socket endpoint,
        // a fixed space and (for the forged client) the secret key can be set.
        val client = UniCloudUnified(UniCloudInitOptions("alipay", null, "space-ws", null, null, "app-1", cloud.accessKey, cloud.secretKey, cloud.sockets.endpoint))
        val task = client.connectWebSocket(UniCloudConnectWebSocketOptions("echo", TestCloud.json("""{"room":"r1"}""")))
        val received = LinkedBlockingQueue<String>()
        task.onMessage { received.add(it.data as String) }
        task.send("""{"text":"hello"}""")
        // The function echoes the message as event with the connect query attached; the !! fails
        // the test if nothing arrives within five seconds.
        val event = (TestCloud.json(received.poll(5, TimeUnit.SECONDS)!!)["event"] as UTSJSONObject)
        assertEquals("hello", event["text"])
        assertEquals("r1", (event["query"] as UTSJSONObject)["room"])
        task.close()

        // This client has the same access key but the wrong secret key, so the connection is
        // expected to fail and reach onError.
        val forged = UniCloudUnified(UniCloudInitOptions("alipay", null, "space-ws", null, null, "app-1", cloud.accessKey, "wrong-key", cloud.sockets.endpoint))
        val errors = LinkedBlockingQueue<Any>()
        forged.connectWebSocket(UniCloudConnectWebSocketOptions("echo", null)).onError { errors.add(it) }
        assertTrue(errors.poll(5, TimeUnit.SECONDS) != null)
    }

    @Test
    fun aliyunAndTencentHaveNoSockets() {
        for (provider in listOf("aliyun", "tencent")) {
            // connectWebSocket itself throws SYSTEM_ERROR for these providers.
            assertEquals("SYSTEM_ERROR", assertThrows<UniCloudError> { TestCloud.client(provider).connectWebSocket(UniCloudConnectWebSocketOptions("echo", null)) }.code)
        }
    }

    @Test
    fun thePushClientIdAndPushedMessagesReachTheCallbacks() {
        var cid: String? = null
        // cid is read right after the call, so the callback must run before
        // internalGetPushClientId returns.
        internalGetPushClientId { error, id -> assertNull(error); cid = id }
        assertTrue(cid!!.isNotEmpty())

        val messages = mutableListOf<Pair<String, UTSJSONObject>>()
        // After internalOffPushMessage, the id must be gone from OnPushMessageCallbackMap and the
        // second push, "gone", must not be recorded.
        val id = internalOnPushMessage { type, data -> messages.add(type to data) }
        receivePush("receive", TestCloud.json("""{"title":"hi"}"""))
        internalOffPushMessage(id)
        assertFalse(OnPushMessageCallbackMap.containsKey(id))
        receivePush("receive", TestCloud.json("""{"title":"gone"}"""))
        assertEquals(listOf("receive" to "hi"), messages.map { it.first to it.second["title"] })
    }

    @Test
    fun aPushModuleThatGivesNoIdReachesTheCallbackAsAnError() {
        // Both the callback form and the promise around WrapInternalGetPushClientIdAction must
        // fail; finally switches the global flag back on.
        pushEnabled = false
        try {
            var failure: Throwable? = null
            internalGetPushClientId { error, _ -> failure = error }
            assertTrue(failure!!.message!!.contains("push is not enabled"))
            assertThrows<io.dcloud.uts.UTSError> { UTSPromise<String>(WrapInternalGetPushClientIdAction).get() }
        } finally {
            pushEnabled = true
        }
    }
}
