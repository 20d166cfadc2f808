/*
 * Asks the local debug server at host:port whether the named cloud function can run locally, by
 * POSTing the name, platform, provider and space id to /system/check-function. It is invoked with
 * a resolve/reject pair, but both handlers call resolve and _reject is never used. The outcome is
 * therefore either the server's JSON or the NETWORK_ERROR fallback, which
 * CheckFunctionResultMapper then reads. The request stops waiting after 3000 ms.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.toString
import java.lang.reflect.Type
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions

class CheckFunctionRequest (
    val host: String,
    val port: Number,
    val name: String,
    val unified: UniCloudUnified
)
    : ((result: UTSJSONObject) -> Unit, (reason: Any?) -> Unit)->Unit {
    public override fun invoke(resolve: (result: UTSJSONObject) -> Unit, _reject: (reason: Any?) -> Unit): Unit {
        val requestOptions = RequestOptions(
            url = "http://" + host + ":" + port.toString(10) + "/system/check-function",
            data = _uO(
                "name" to name,
                "platform" to unified._getSystemInfo().get("uniPlatform"),
                "provider" to toServiceProvider(unified._provider),
                "spaceId" to unified._spaceId
            ),
            method = "POST",
            timeout = 3000,
            success = CheckFunctionSuccessHandler(resolve),
            fail = CheckFunctionFailHandler(resolve)
        )

        // Response type and its raw class name, needed by the listener to parse the body
        val type: Type = UTSAndroid.getGenericType<Any?>()
        val clzName: String = UTSAndroid.getGenericClassName<Any?>()
        // The listener gets the same options that hold the success and fail handlers, and the
        // result reaches resolve only through those handlers.
        NetworkManager.getInstance().request(
            requestOptions,
            RequestNetworkListener(requestOptions, type, clzName)
        )
    }
}
