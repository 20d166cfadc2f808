/*
 * Makes sure the secure network manager holds a client key, fetching a new one when none exists or
 * forceUpdate is set. It encrypts an empty payload and sends its data and key to the client DB
 * cloud function, redirected to the encryption action getAppClientKey. It then stores the
 * clientKey and next key that come back.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals

internal suspend fun UniCloudUnified.`ensureClientKey`(`forceUpdate`: Boolean) {
			// Fails before any network work when no service space is linked.
			if (this._client.config.provider == "" || this._client.config.spaceId == "") {
	            throw UniCloudError(`message` = "尚未关联uniCloud服务空间，请关联后再尝试调用uniCloud相关接口", `code` = ERROR_CODE["SYSTEM_ERROR"] as String);
	        }
	        val `hasClientKey` = `await`(this._secureNetworkManager.`hasClientKey`());
	        // An existing key is kept unless forceUpdate is true.
	        if (`hasClientKey` && !`forceUpdate`) {
	            return;
	        }
	        val getClientKeyPayload = `await`(this._secureNetworkManager.`encryptGetClientKeyPayload`(
	            UTSJSONObject()
	        ));
	        val `data` = getClientKeyPayload["data"] as String;
	        val `key` = getClientKeyPayload["key"] as String;
	        val getAppClientKeyResponse = `await`(
	            this._client.callFunction(
	                UniCloudCallFunctionOptions(
	                    `name` = CLIENT_DB_FUNCTION_NAME,
	                    `data` = `_uO`(
	                        "redirectTo" to "encryption",
	                        "action" to "getAppClientKey",
	                        "data" to `data`,
	                        "key" to `key`,
	                        "clientInfo" to this._getSystemInfo()
	                    )
	                )
	            )
	        );
	        val getAppClientKeyResult = getAppClientKeyResponse.`result`;
	        // Any errCode other than 0 is raised as a UniCloudError carrying the server's errMsg
	        // and code.
	        if (!numberEquals(getAppClientKeyResult["errCode"], 0)) {
	            throw UniCloudError(
	                getAppClientKeyResult["errMsg"] as String,
	                getAppClientKeyResult["errCode"] as Number,
	                subject
	            );
	        }
	        val clientKey = getAppClientKeyResult["clientKey"] as String;
	        val nextKey = getAppClientKeyResult["key"] as String;
	        // A missing or non-string clientKey or key fails the casts above, so nothing is
	        // stored.
	        `await`(this._secureNetworkManager.`setClientKey`(clientKey, nextKey))

}
