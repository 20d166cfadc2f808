/*
 * Shared fixture: one StandInCloud is started per JVM, and its host map and payload key are
 * written into system properties when the object is first used, before any client is built.
 * client, json and count wrap the client constructor, JSON.parse and log counting. The get and
 * call extensions turn promises into blocking calls that throw on rejection.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import java.util.UUID
import kotlinx.coroutines.runBlocking
import standin.StandInCloud

/** One stand-in cloud for the tests of this JVM, with the network setting pointed at it. */
object TestCloud {
    val cloud: StandInCloud = StandInCloud().start().also {
        System.setProperty("unicloud.hostMap", it.hostMap())
        System.setProperty("unicloud.appPayloadKey", it.functions.appPayloadKey)
    }

    /** A client of its own space, so that stored tokens and keys are not shared between tests. */
    fun client(provider: String): UniCloudUnified = UniCloudUnified(UniCloudInitOptions(
        provider, null, "space-" + UUID.randomUUID(), cloud.clientSecret, null, "app-1", cloud.accessKey, cloud.secretKey, null
    ))

    fun json(text: String): UTSJSONObject = JSON.parse(text) as UTSJSONObject

    /**
     * The log is locked while counting because entries may be added from other threads at the same
     * time.
     */
    fun count(line: String): Int = synchronized(cloud.log) { cloud.log.count { it == line } }
}

fun <T> UTSPromise<T>.get(): T = runBlocking { await() }

fun UniCloudUnified.call(name: String, data: String, secretType: String? = null): UTSJSONObject =
    callFunction(UniCloudCallFunctionOptions(name, TestCloud.json(data), secretType)).get().result
