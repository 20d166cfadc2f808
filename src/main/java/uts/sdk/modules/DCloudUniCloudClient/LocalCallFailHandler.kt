/*
 * Rejects a failed local call with a uniCloud error that carries the request's errMsg and the
 * NETWORK_ERROR code.
 */
package uts.sdk.modules.DCloudUniCloudClient

import uts.sdk.modules.DCloudUniNetwork.RequestFail

class LocalCallFailHandler (
    val reject: (reason: Any?) -> Unit
)
    : (RequestFail)->Unit {
    public override fun invoke(err: RequestFail): Unit {
        reject(createUniCloudError(err.errMsg, ERROR_CODE.get("NETWORK_ERROR") as String))
    }
}
