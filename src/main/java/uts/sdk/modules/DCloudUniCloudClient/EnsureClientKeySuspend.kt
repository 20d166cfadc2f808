package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals

/**
 * Fails on a blank provider or spaceId before any key-store or network work. A stored client key
 * is reused unless forceUpdate is set.
 */
internal suspend fun UniCloudUnified.`ensureClientKey`(`forceUpdate`: Boolean) {
			if (this@`ensureClientKey`._client.config.provider == "" || this@`ensureClientKey`._client.config.spaceId == "") {
	            throw UniCloudError(`message` = "尚未关联uniCloud服务空间，请关联后再尝试调用uniCloud相关接口", `code` = ERROR_CODE["SYSTEM_ERROR"] as String);
	        }
	        val `hasClientKey` = `await`(this@`ensureClientKey`._secureNetworkManager.`hasClientKey`()) as Boolean;
	        if (`hasClientKey` && !`forceUpdate`) {
	            return;
	        }
	        // The empty payload is encrypted locally. Its "data" and "key" fields are then sent to
	        // the getAppClientKey action.
	        val getClientKeyPayload = `await`(this@`ensureClientKey`._secureNetworkManager.`encryptGetClientKeyPayload`(
	            UTSJSONObject().apply {  }
	        )) as UTSJSONObject;
	        val `data` = getClientKeyPayload["data"] as String;
	        val `key` = getClientKeyPayload["key"] as String;
	        val getAppClientKeyResponse = `await`(
	            this@`ensureClientKey`._client.callFunction(
	                UniCloudCallFunctionOptions(
	                    `name` = "DCloud-clientDB",
	                    `data` = `_uO`(
	                        *arrayOf(
	                            "redirectTo" to "encryption",
	                            "action" to "getAppClientKey",
	                            "data" to `data`,
	                            "key" to `key`,
	                            "clientInfo" to this@`ensureClientKey`._getSystemInfo()
	                        )
	                    )
	                )
	            )
	        ) as UniCloudCallFunctionResult<UTSJSONObject>;
	        val getAppClientKeyResult = getAppClientKeyResponse.`result` as UTSJSONObject;
	        // Any nonzero errCode throws before setClientKey, so the stored key is left as it was.
	        if (!numberEquals(getAppClientKeyResult["errCode"], 0)) {
	            throw UniCloudError(
	                getAppClientKeyResult["errMsg"] as String,
	                getAppClientKeyResult["errCode"] as Number,
	                subject
	            );
	        }
	        val clientKey = getAppClientKeyResult["clientKey"] as String;
	        val nextKey = getAppClientKeyResult["key"] as String;
	        // Stores the returned clientKey together with the "key" value from the same response.
	        `await`(this@`ensureClientKey`._secureNetworkManager.`setClientKey`(clientKey, nextKey))

}
