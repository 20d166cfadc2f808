/*
 * Decides how a finished local call ends. Status 200 resolves with the body wrapped in
 * UniCloudCallFunctionResult, and any other status rejects. The rejection takes its code and
 * message from the body when the code is a non-empty string or a number. Otherwise it reports a
 * NETWORK_ERROR that quotes the status code.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess

class LocalCallSuccessHandler (
    val resolve: (result: UniCloudCallFunctionResult<UTSJSONObject>) -> Unit,
    val reject: (reason: Any?) -> Unit
)
    : (RequestSuccess<Any?>)->Unit {
    public override fun invoke(res: RequestSuccess<Any?>): Unit {
        if (numberEquals(res.statusCode,200)) {
            resolve(UniCloudCallFunctionResult<UTSJSONObject>(res.data as UTSJSONObject))
        } else if (res.data == null) {
            reject(createUniCloudError("调用本地云函数失败，状态码：${res.statusCode.toString(10)}", ERROR_CODE.get("NETWORK_ERROR") as String))
        } else {
            // A body that is not a UTSJSONObject yields a null code, which falls through to the
            // last branch.
            val errCode = (res.data as? UTSJSONObject)?.get("code")
            val errMsg = (res.data as? UTSJSONObject)?.get("message")
            val errCodeType = UTSAndroid.`typeof`(errCode)
            if (errCodeType == "string" && errCode != "") {
                reject(createUniCloudError(errMsg as String, errCode as String))
            } else if (errCodeType == "number" || errCodeType == "Int") {
                reject(createUniCloudError(errMsg as String, (errCode as Number)))
            } else {
                // A body without a usable code fails as one without a body.
                reject(createUniCloudError("调用本地云函数失败，状态码：${res.statusCode.toString(10)}", ERROR_CODE.get("NETWORK_ERROR") as String))
            }
        }
    }
}
