/*
 * Turns the type string from a function check into connection info. "cloud" returns connectToCloud
 * unchanged; any other type, e.g. "local", gets a new server info with the captured host and port.
 */
package uts.sdk.modules.DCloudUniCloudClient

internal fun prepareFunctionConnectMapper(
										`connectToCloud`: UniCloudConnectInfo,
										`host`: String,
										`port`: Number
									): (`type`: String) -> UniCloudConnectInfo {
									    return fun (`type`: String): UniCloudConnectInfo {
									        if (`type` == "cloud") {
									            return `connectToCloud`
									        }
									        return UniCloudConnectInfo(
									            `type` = `type`,
									            `server` = UniCloudLocalServerInfo(
									                `host` = `host`,
									                `port` = `port`
									            )
									        )
									    }
									}
