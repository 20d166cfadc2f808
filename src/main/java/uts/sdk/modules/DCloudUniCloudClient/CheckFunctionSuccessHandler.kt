/*
 * Resolves a successful check-function request with its response body cast to UTSJSONObject; a
 * null body or a body of another type makes the cast throw.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess

class CheckFunctionSuccessHandler (
    val resolve: (result: UTSJSONObject) -> Unit
)
    : (RequestSuccess<Any?>)->Unit {
    public override fun invoke(res: RequestSuccess<Any?>): Unit {
        resolve(res.data as UTSJSONObject)
    }
}
