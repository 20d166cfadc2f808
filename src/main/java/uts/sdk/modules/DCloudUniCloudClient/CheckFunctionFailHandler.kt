/*
 * Turns a failed check-function request into a successful resolve with the fallback result, so the
 * check never reaches its reject callback.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.DCloudUniNetwork.RequestFail

class CheckFunctionFailHandler (
    val resolve: (result: UTSJSONObject) -> Unit
)
    : (RequestFail)->Unit {
    public override fun invoke(e: RequestFail): Unit {
        resolve(CheckFunctionFallback())
    }
}
