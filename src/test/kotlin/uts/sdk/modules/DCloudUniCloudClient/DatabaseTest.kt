/*
 * Runs client-database commands against the local test cloud through the tencent client. It covers
 * adding, finding, updating, counting and removing records, multi-send, error codes, and uni-id
 * token renewal. Each query is a Stages chain that starts at the books collection, grows one stage
 * at a time through the stage helper, and is sent with the send method matching its last stage. A
 * response listener records every clientdb event so tests can count them.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.cloud
import uts.sdk.modules.DCloudUniCloudClient.TestCloud.json

class DatabaseTest {
    private val client = TestCloud.client("tencent")
    /**
     * JUnit creates a new test instance per method by default, so each test's list starts empty.
     */
    private val events = mutableListOf<UniCloudResponseEvent>().also { list ->
        client.responseEventEmitter.on("response") { synchronized(list) { list.add(it) } }
    }

    /**
     * Starts an empty chain bound to this client. push appends a stage and returns the chain, so
     * further stages can be chained on.
     */
    private fun books() = Stages(_uA(), false, client).push(Stage("collection", _uA("books")))

    /**
     * The vararg values become the stage's $param array; no values give an empty array.
     */
    private fun Stages.stage(method: String, vararg param: Any) = push(Stage(method, UTSArray(param.toList())))

    @AfterEach
    fun reset() = setStorageSync(UNI_ID_TOKEN_KEY, null)

    @Test
    fun storesFindsChangesCountsAndRemovesRecords() {
        val id = books().stage("add", json("""{"title":"Dune","year":1965}""")).sendAdd().get().id
        val batch = books().stage("add", _uA(json("""{"title":"Emma","year":1815}"""), json("""{"title":"Ulysses","year":1922}"""))).sendBatchAdd().get()
        assertEquals(2, batch.inserted.toInt())

        // getCount true makes the result include count as well as the matching records.
        val found = books().stage("where", json("""{"year":1965}""")).stage("get", json("""{"getCount":true}""")).sendGet().get()
        assertEquals(id, found.data[0]["_id"])
        assertEquals(1, found.count!!.toInt())

        assertEquals(1, books().stage("doc", batch.ids[0]).stage("update", json("""{"year":1816}""")).sendUpdate().get().updated.toInt())
        assertEquals(1816L, (books().stage("doc", batch.ids[0]).stage("get").sendGet().get().data[0]["year"] as Number).toLong())
        // Three records after one single add and a batch of two; after one removal the count drops
        // to two.
        assertEquals(3, books().stage("count").sendCount().get().total.toInt())
        assertEquals(1, books().stage("where", json("""{"title":"Ulysses"}""")).stage("remove").sendRemove().get().deleted.toInt())
        assertEquals(2, books().stage("count").sendCount().get().total.toInt())
        // Eight sends so far, each announced as exactly one clientdb event.
        assertEquals(List(8) { "clientdb" }, events.map { it.type })
        assertTrue(events[0].content is UniCloudDBAddResult)
    }

    @Test
    fun aMultiSendAnswersEachCommand() {
        books().stage("add", json("""{"title":"Dune"}""")).sendAdd().get()
        // toJSON turns each chain into a command. The second chain ends at sort with no reading
        // stage.
        val commands = _uA(books().stage("get").toJSON(), books().stage("sort").toJSON())
        val list = Stages(_uA(), false, client).sendMultiSend(commands).get().dataList
        assertEquals(0, (list[0].errCode as Number).toInt())
        assertEquals("Dune", list[0].data!![0]["title"])
        // A failing command does not fail the whole send; each entry carries its own errCode.
        assertEquals("INVALID_STAGE", list[1].errCode)
    }

    @Test
    fun errCodesRejectAndAreAnnounced() {
        assertEquals("INVALID_STAGE", assertThrows<UniCloudError> { books().stage("sort").sendGet().get() }.code)
        val noCollection = Stages(_uA(), true, client).push(Stage("count"))
        // A chain with no collection stage is answered with the numeric code 40001.
        assertEquals(40001, (assertThrows<UniCloudError> { noCollection.sendCount().get() }.code as Number).toInt())
        // Both failures were announced, each with the UniCloudError as content.
        assertTrue(events.all { it.content is UniCloudError } && events.size == 2)
        // A Stages with no client fails synchronously with SYSTEM_ERROR, before any promise
        // exists, which is why there is no get() here.
        assertEquals("SYSTEM_ERROR", assertThrows<UniCloudError> { Stages().push(Stage("count")).sendCount() }.code)
    }

    @Test
    fun anExpiringTokenIsRenewedAndAnExpiredOneAnnouncesNeedLogin() {
        val refreshed = mutableListOf<UniCloudRefreshTokenEvent>()
        client.refreshTokenEventEmitter.on("refreshToken") { refreshed.add(it) }
        setUniIdToken(cloud.functions.issueToken("bob", 60_000), 0)
        books().stage("count").sendCount().get()
        // A token with 60 seconds left is renewed by this call. The new token is stored,
        // announced, and still belongs to bob.
        assertEquals(refreshed.single().token, getStorageSync(UNI_ID_TOKEN_KEY))
        assertEquals("bob", cloud.functions.tokens[refreshed.single().token]!!.first)

        val needLogin = mutableListOf<LoginStatusError>()
        responseNeedLoginEventEmitter.on(RESPONSE_NEED_LOGIN_EVENT_NAME) { needLogin.add(it) }
        setUniIdToken(cloud.functions.issueToken("bob", -1), 0)
        // A token issued already expired (lifetime -1) is refused with uni-id-token-expired and
        // announced once as need-login.
        assertEquals("uni-id-token-expired", assertThrows<UniCloudError> { books().stage("count").sendCount().get() }.code)
        assertEquals("uni-id-token-expired", needLogin.single().code)
    }
}
