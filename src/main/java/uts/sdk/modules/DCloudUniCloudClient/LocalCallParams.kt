/*
 * Request body for a local cloud function call, holding the provider name, the uniPlatform value
 * from system info, and the caller's data under param.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject

class LocalCallParams (unified:UniCloudUnified, data:UTSJSONObject): UTSJSONObject(){
    public var provider: String = toServiceProvider(unified._provider)
    public var platform: Any? = unified._getSystemInfo().get("uniPlatform")
    public var param: UTSJSONObject? = data
}
