/*
 * A fixed check-function result with code NETWORK_ERROR, which is resolved in place of a server
 * response when the request fails.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject

class CheckFunctionFallback : UTSJSONObject() {
    public var code: String = "NETWORK_ERROR"
    public var message: String = "连接本地调试服务失败，请检查客户端" +
        "是否和主机在同一局域网下，自动切换为已部署的云函数。"
}
