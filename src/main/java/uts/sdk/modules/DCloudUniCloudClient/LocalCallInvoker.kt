/*
 * Calls the named cloud function on the local debug server by POSTing a LocalCallParams body to
 * /cloudfunctions/<name> on host:port. Unlike the check request, it sets no timeout and passes
 * reject on to its handlers. LocalCallSuccessHandler resolves or rejects based on the status code
 * and body, and LocalCallFailHandler rejects when the request itself fails.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString
import java.lang.reflect.Type
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions

class LocalCallInvoker (
    val host: String,
    val port: Number,
    val name: String,
    val unified: UniCloudUnified,
    val data: UTSJSONObject
)
    : ((result: UniCloudCallFunctionResult<UTSJSONObject>) -> Unit, (reason: Any?) -> Unit)->Unit {
    public override fun invoke(resolve: (result: UniCloudCallFunctionResult<UTSJSONObject>) -> Unit, reject: (reason: Any?) -> Unit): Unit {
        val requestOptions = RequestOptions(
            url = "http://" + host + ":" + port.toString(10) + "/cloudfunctions/" + name,
            data = LocalCallParams(
                unified,
                data
            ),
            method = "POST",
            success = LocalCallSuccessHandler(resolve, reject),
            fail = LocalCallFailHandler(reject)
        )

        // Response type and its raw class name, needed by the listener to parse the body
        val type: Type = UTSAndroid.getGenericType<Any?>()
        val clzName: String = UTSAndroid.getGenericClassName<Any?>()
        // invoke returns nothing itself; resolve or reject is reached only through the handlers in
        // requestOptions.
        NetworkManager.getInstance().request(
            requestOptions,
            RequestNetworkListener(requestOptions, type, clzName)
        )
    }
}
