package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uniapp.extapi.showModalAnswer
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.cloud

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
class AddResult(var errCode: Number = -1, var sum: Number = 0)

/** The host's part: the caller class it generates for the cloud object "todo". */
class TodoCaller(obj: InternalUniCloudCloudObject) : InternalUniCloudCloudObjectCaller(obj) {
    /**
     * Each method sends its arguments in order as the call's parameter array. The untyped form
     * yields a UTSJSONObject, and the typed form yields AddResult.
     */
    fun add(a: Number, b: Number): UTSPromise<UTSJSONObject> = obj.callMethod("add", _uA(a, b))
    fun addTyped(a: Number, b: Number): UTSPromise<AddResult> = obj.callMethod<AddResult>("add", _uA(a, b))
    fun fail(code: String, msg: String): UTSPromise<UTSJSONObject> = obj.callMethod("fail", _uA(code, msg))
    fun login(user: String): UTSPromise<UTSJSONObject> = obj.callMethod("login", _uA(user))
    fun whoami(): UTSPromise<UTSJSONObject> = obj.callMethod("whoami", _uA())
    fun flaky(key: String): UTSPromise<UTSJSONObject> = obj.callMethod("flaky", _uA(key))
}

class CloudObjectTest {
    private val client = TestCloud.client("aliyun")

    private fun todo(options: UniCloudImportObjectOptions = UniCloudImportObjectOptions()) =
        client.importObject("todo", options, TodoCaller::class.java)

    /** What the UI stand-in shows while [block] runs. */
    private fun shown(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(PrintStream(buffer, true))
        try {
            block()
        } finally {
            // Restored in finally, so a failing assertion does not leave output captured.
            System.setOut(out)
        }
        return buffer.toString()
    }

    @AfterEach
    fun reset() {
        showModalAnswer = "cancel"
        setStorageSync(UNI_ID_TOKEN_KEY, null)
    }

    @Test
    fun aMethodsResultComesBackPlainAndTypedWithLoadingUiAndAResponseEvent() {
        val events = mutableListOf<UniCloudResponseEvent>()
        client.responseEventEmitter.on("response") { synchronized(events) { events.add(it) } }
        val ui = shown {
            assertEquals(5L, (todo().add(2, 3).get()["sum"] as Number).toLong())
            assertEquals(9L, todo().addTyped(4, 5).get().sum.toLong())
        }
        assertTrue(ui.contains("[showLoading] 加载中..."))
        assertTrue(ui.contains("[hideLoading]"))
        assertEquals(listOf("cloudobject", "cloudobject"), events.map { it.type })
        assertEquals("todo", events[0].name)
        // customUI true suppresses the loading indicator entirely.
        assertFalse(shown { todo(UniCloudImportObjectOptions(customUI = true)).add(1, 1).get() }.contains("showLoading"))
    }

    @Test
    fun errorsAreShownAsToastOrModalAndReject() {
        val events = mutableListOf<UniCloudResponseEvent>()
        client.responseEventEmitter.on("response") { synchronized(events) { events.add(it) } }
        val toast = todo(UniCloudImportObjectOptions(errorOptions = UniCloudImportObjectErrorOptions("toast")))
        val ui = shown {
            val error = assertThrows<UniCloudError> { toast.fail("E_TODO", "no such todo").get() }
            assertEquals("E_TODO", error.code)
            assertEquals("todo", error.subject)
        }
        assertTrue(ui.contains("[showToast] no such todo"))
        // The failure is announced once as a response event whose content is the error itself.
        assertTrue(events.single().content is UniCloudError)

        val modal = todo(UniCloudImportObjectOptions(errorOptions = UniCloudImportObjectErrorOptions("modal", true)))
        // reset leaves showModalAnswer at cancel, so the retry modal is declined and the BUSY
        // error rejects the call.
        assertEquals("BUSY", assertThrows<UniCloudError> { modal.flaky("cancelled").get() }.code)
        showModalAnswer = "confirm"
        // After confirm the call is rerun; attempts 2 means one failed attempt followed by one
        // successful retry.
        assertEquals(2L, (modal.flaky("confirmed").get()["attempts"] as Number).toLong())
    }

    @Test
    fun secretMethodsSetTheSecretTypeOfTheirMethods() {
        todo(UniCloudImportObjectOptions(secretMethods = TestCloud.json("""{"fail":"both"}"""))).add(1, 2).get()
        // A secretMethods entry for a different method leaves add unencrypted, so the server reads
        // the method name in plain form.
        assertEquals("add", cloud.functions.lastReceived["method"])
        todo(UniCloudImportObjectOptions(secretMethods = TestCloud.json("""{"add":"both"}"""))).add(1, 2).get()
        // With add set to both, the request content reaches the server as a string rather than an
        // object.
        assertTrue(cloud.functions.lastReceived["content"] is String)
        todo(UniCloudImportObjectOptions(secretMethods = TestCloud.json("""{"*":"request"}"""))).add(1, 2).get()
        // * applies to every method, and request alone is enough to change what is sent.
        assertTrue(cloud.functions.lastReceived["content"] is String)
    }

    @Test
    fun aNewTokenIsStoredAndAnnouncedAndATokenErrorAnnouncesNeedLogin() {
        val refreshed = mutableListOf<UniCloudRefreshTokenEvent>()
        client.refreshTokenEventEmitter.on("refreshToken") { refreshed.add(it) }
        todo().login("ann").get()
        // login's new token is both announced through refreshToken and written under
        // UNI_ID_TOKEN_KEY. The next call uses it, so whoami answers ann.
        assertEquals(refreshed.single().token, getStorageSync(UNI_ID_TOKEN_KEY))
        assertEquals("ann", todo().whoami().get()["user"])

        val needLogin = mutableListOf<LoginStatusError>()
        responseNeedLoginEventEmitter.on(RESPONSE_NEED_LOGIN_EVENT_NAME) { needLogin.add(it) }
        setStorageSync(UNI_ID_TOKEN_KEY, null)
        assertEquals("uni-id-token-not-exist", assertThrows<UniCloudError> { todo().whoami().get() }.code)
        // Clearing the token makes whoami fail with uni-id-token-not-exist, one of
        // UNI_ID_CLOUD_OBJECT_ERR. That failure emits exactly one need-login event carrying the
        // same code.
        assertEquals("uni-id-token-not-exist", needLogin.single().code)
    }
}
