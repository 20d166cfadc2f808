/*
 * Turns a discovered local server into connection info and falls back to the cloud when its port
 * is 0.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

internal inline val prepareLocalServerMapper: (`server`: UniCloudLocalServerInfo) -> UTSPromise<UniCloudConnectInfo>
				get() {
				    return fun (`server`: UniCloudLocalServerInfo): UTSPromise<UniCloudConnectInfo> {
				        // Port 0 logs a message and yields a cloud connection with no server, so
				        // callers never get a local target on port 0.
				        if (numberEquals(`server`.`port`, 0)) {
				            console.log("\u001b[33m\u5f53\u524d\u5ba2\u6237\u7aef\u548cHBuilderX\u4e0d\u5728\u540c\u4e00\u5c40\u57df\u7f51\u4e0b\uff08\u6216\u5176\u4ed6\u7f51\u7edc\u539f\u56e0\u65e0\u6cd5\u8fde\u63a5HBuilderX\uff09\uff0cuniCloud\u672c\u5730\u8c03\u8bd5\u670d\u52a1\u4e0d\u5bf9\u5f53\u524d\u5ba2\u6237\u7aef\u751f\u6548\u3002\u8be6\u60c5\u53c2\u8003\uff1a[\u5ba2\u6237\u7aef\u8fde\u63a5\u672c\u5730\u4e91\u51fd\u6570](https://uniapp.dcloud.net.cn/uniCloud/rundebug.html#calllocalfunction)\u3001[uniCloud\u53d1\u884c](https://uniapp.dcloud.net.cn/uniCloud/publish.html)\u001b[33m");
				
				            return UTSPromise.`resolve`(UniCloudConnectInfo(
				                `type` = "cloud"
				            ))
				        }
				        // Otherwise the host and port are copied into a new server info, so port
				        // 8000 gives a local connection on port 8000.
				        return UTSPromise.`resolve`(UniCloudConnectInfo(
				            `type` = "local",
				            `server` = UniCloudLocalServerInfo(
				                `host` = `server`.`host`,
				                `port` = `server`.`port`
				            )
				        ))
				    }
				}
