/*
 * Maps a ping outcome to a server. An ok ping yields a new server info with the pinged host and
 * port; otherwise the given dummyServer is returned.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSPromise

internal fun pingLocalServerResult(
										`host`: String,
										`port`: Number,
										`dummyServer`: UniCloudLocalServerInfo
									): (`isOk`: Boolean) -> UTSPromise<UniCloudLocalServerInfo> {
									    return fun (`isOk`: Boolean): UTSPromise<UniCloudLocalServerInfo> {
									        return if (`isOk`) {
									            UTSPromise.`resolve`(UniCloudLocalServerInfo(
									                `host` = `host`,
									                `port` = `port`
									            ))
									        } else {
									            // A dummy with port 0 is later turned into a cloud
									            // connection by prepareLocalServerMapper.
									            UTSPromise.`resolve`(`dummyServer`)
									        }
									    }
									}
