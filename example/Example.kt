// The example host: starts the stand-in cloud, points the settings at it, creates UniCloudUnified
// for the provider given and calls a cloud function with JSON data, printing the result or the error.
// Usage: <provider: aliyun|tencent|alipay, or - for the empty provider ""> <function name> <JSON data> [secretType]
package example

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import standin.StandInCloud
import uts.sdk.modules.DCloudUniCloudClient.UniCloudCallFunctionOptions
import uts.sdk.modules.DCloudUniCloudClient.UniCloudError
import uts.sdk.modules.DCloudUniCloudClient.UniCloudInitOptions
import uts.sdk.modules.DCloudUniCloudClient.UniCloudUnified

fun main(args: Array<String>) {
    // A provider of "-" becomes the empty string, which is the only way to pass the empty
    // provider. Missing arguments default to aliyun, echo and {}.
    val provider = args.getOrElse(0) { "aliyun" }.let { if (it == "-") "" else it }
    val name = args.getOrElse(1) { "echo" }
    // The third argument must parse to a JSON object; an array, string or number fails this cast.
    val data = JSON.parse(args.getOrElse(2) { "{}" }) as UTSJSONObject
    val cloud = StandInCloud().start()
    // These settings are set before UniCloudUnified is created and called, so the client sees the
    // local cloud's hosts and app payload key.
    System.setProperty("unicloud.hostMap", cloud.hostMap())
    System.setProperty("unicloud.appPayloadKey", cloud.functions.appPayloadKey)
    // Used in development mode (-Dunicloud.dev=true): the stand-in's local debug server.
    System.setProperty("unicloud.debuggerInfo", """{"address":["127.0.0.1"],"servePort":${cloud.port}}""")
    try {
        val client = UniCloudUnified(UniCloudInitOptions(
            provider, null, "example-space", cloud.clientSecret, null, "example-app", cloud.accessKey, cloud.secretKey, null
        ))
        // await inside runBlocking turns the promise into a plain value or a thrown UniCloudError.
        // A missing fourth argument gives secretType null.
        val res = runBlocking { client.callFunction(UniCloudCallFunctionOptions(name, data, args.getOrNull(3))).await() }
        println("result: ${JSON.stringify(res.result)}")
        println("requestId: ${res.requestId}")
    } catch (e: UniCloudError) {
        println("error ${e.code}: ${e.message} (requestId: ${e.requestId})")
    } finally {
        cloud.stop()
    }
    // Exits with status 0 after a UniCloudError too. Any other exception propagates past the
    // finally and never reaches this line.
    exitProcess(0)
}
