/*
 * Creates a promise executor that GETs /system/ping on the given host and port and resolves true
 * or false. Reject is never called.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toString
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions

internal fun isServerOkRequest(`host`: String,`port`: Number): (`resolve`: (`ok`: Boolean) -> Unit, `_reject`: (`error`: Any?) -> Unit) -> Unit {
    // The port is written in base 10, so port 8000 gives ":8000". The request has a 500 ms
    // timeout, and a non-200 status or a failure resolves false.
    return { resolve: (ok: Boolean) -> Unit, _reject: (error: Any?) -> Unit ->
        val options = RequestOptions(
            `url` = "http://${`host`}:${`port`.toString(10)}/system/ping",
            `timeout` = 500,
            `method` = "GET",
            `success` = isServerOkSuccessHandler(`resolve`),
            `fail` = isServerOkFailHandler(`resolve`)
        );
        // Response type and class name handed to the listener for deserialization
        val type = UTSAndroid.getGenericType<Any?>();
        val clzName = UTSAndroid.getGenericClassName<Any?>();
        // The request is fired without waiting, and its outcome arrives only through the success
        // and fail handlers.
        NetworkManager.`getInstance`().`request`<Any?>(
            options,
            RequestNetworkListener<Any?>(
                options,
                type,
                clzName
            )
        );
    };
}
