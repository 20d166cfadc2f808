/*
 * Decides where a named function call goes. A non-cloud connection that has a server is checked
 * through _checkFunction, and prepareFunctionConnectMapper turns the resulting type string into
 * the final connection info. Every other case falls back to connectToCloud.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSPromise
import io.dcloud.uts.numberEquals

internal fun prepareFunctionConnectInfoMapper(
										`unified`: UniCloudUnified,
										`connectToCloud`: UniCloudConnectInfo,
										`name`: String
									): (`connectInfo`: UniCloudConnectInfo) -> UTSPromise<UniCloudConnectInfo> {
									    return fun (`connectInfo`: UniCloudConnectInfo): UTSPromise<UniCloudConnectInfo> {
									        if (`connectInfo`.`type` != "cloud" && `connectInfo`.`server` != null) {
									            val server = `connectInfo`.`server`!!;
									            // Port 0 skips the check and goes straight to the
									            // cloud.
									            if (numberEquals(server.`port`, 0)) {
									                return UTSPromise.`resolve`(`connectToCloud`)
									            }
									            val `host` = server.`host`;
									            val `port` = server.`port`;
									            return `unified`._checkFunction(
									                `host`,
									                `port`,
									                `name`
									            ).then(
									                prepareFunctionConnectMapper(
									                    `connectToCloud`,
									                    `host`,
									                    `port`
									                )
									            )
									        }
									        // Reached when the type is cloud or when no server is
									        // attached.
									        return UTSPromise.`resolve`(`connectToCloud`)
									    }
									}
