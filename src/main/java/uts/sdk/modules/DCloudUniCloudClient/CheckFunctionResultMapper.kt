/*
 * Maps a check-function result to the place the call should run. Code 0 gives "local", while the
 * encrypted codes and SWITCH_TO_CLOUD give "cloud", with a warning logged when one applies.
 * NETWORK_ERROR and any unknown code are logged as errors and thrown as a SYSTEM_ERROR uniCloud
 * error instead of returning.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

class CheckFunctionResultMapper (
    val name: String
)
    : (UTSJSONObject)->String {
    public override fun invoke(res: UTSJSONObject): String {
        val code = res.get("code")
        // A missing message becomes "", so the ACTION_ENCRYPTED branch and the error text below
        // always have a string to use.
        val message = (if (res.get("message") == null) {
            ""
        } else {
            res.get("message")
        }) as String
        if (numberEquals(code,0)) {
            return "local"
        }
        var warnMsg: String? = null
        when (code) {
            "MODULE_ENCRYPTED" -> warnMsg = "此云函数（" + name + "）依赖加密公共模块不可本地调试，自动切换为云端已部署的云函数"
            "FUNCTION_ENCRYPTED" -> warnMsg = "此云函数（" + name + "）已加密不可本地调试，自动切换为云端已部署的云函数"
            "ACTION_ENCRYPTED" -> warnMsg = if (message != "") {
                message
            } else {
                "需要访问加密的uni-clientDB-action，自动切换为云端环境"
            }
            "NETWORK_ERROR" -> {
                // The fallback that CheckFunctionFailHandler resolves carries this code, so a
                // failed check request ends here as a thrown error rather than a switch to the
                // cloud.
                warnMsg = "连接本地调试服务失败，请检查客户端是否和主机在同一局域网下"
                console.error(warnMsg)
                throw createUniCloudError(warnMsg, ERROR_CODE.get("SYSTEM_ERROR") as String)
            }
            "SWITCH_TO_CLOUD" -> warnMsg = ""
            else -> {
                warnMsg = "检测本地调试服务出现错误：" + message + "，请" +
                    "检查网络环境或重启客户端再试"
                console.error(warnMsg)
                throw createUniCloudError(warnMsg, ERROR_CODE.get("SYSTEM_ERROR") as String)
            }
        }
        if (warnMsg != "") {
            console.warn(warnMsg)
        }
        return "cloud"
    }
}
