/*
 * Decides how a cloud function call runs once its connection info is known: a "local" type goes to
 * the local call, and any other type goes to the cloud call. When client verification or
 * encryption is on and the cloud result reports a missing client key, the key is refreshed and the
 * call is retried. Otherwise, an encrypted response is decrypted and its result is replaced with
 * the parsed JSON.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.wrapUTSPromise

internal class CallFunctionConnectInfoLambda(private val unified: UniCloudUnified, private val finalOptions: UniCloudCallFunctionOptions, private val needVerifyClient: Boolean, private val isEncryption: Boolean, private val originalOptions: UniCloudCallFunctionOptions, private val isResponseEncrypted: Boolean) : (UniCloudConnectInfo) -> UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
    override fun invoke(connectInfo: UniCloudConnectInfo): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> = wrapUTSPromise {
        if (connectInfo.type == "local") {
            unified._callLocalFunction(finalOptions)
        } else {
            var res = unified._callCloudFunction(finalOptions).await()
            // A retry is considered only when client verification or encryption was requested;
            // otherwise a missing-key result is returned as it is.
            val isNeedRepeat = (needVerifyClient || isEncryption) && unified._isClientKeyNotFound(res);

            if (isNeedRepeat) {
                // 请求客户端秘钥更新客户端秘钥
                unified._ensureClientKey(true).await()

                // After the forced key refresh, the options are rebuilt from originalOptions
                // instead of reusing finalOptions.
                unified._callCloudFunction(unified._getCallFunctionOptions(unified._prepareEncryptionOptions(originalOptions).await()))

            } else if (isResponseEncrypted) {
                var resultObj = res.result
                if (resultObj["content"] == null) {
                    // When content is missing, the call fails with the server's errMsg and
                    // errCode, or with "secure network failed" and 20000 if those are absent.
                    val errMsg = if (resultObj["errMsg"] == null) "secure network failed" else resultObj["errMsg"] as String
                    val errCode = if (resultObj["errCode"] == null) 20000 else resultObj["errCode"] as Number;
                    throw UniCloudError(errMsg,errCode,subject)
                }

                val content = resultObj["content"] as String;
                var _uniCloudOptions = resultObj["_uniCloudOptions"] as UTSJSONObject;
                val encryptKeyId = _uniCloudOptions["encryptKeyId"] as String;
                // The key id from _uniCloudOptions selects the decryption, and the decrypted
                // "data" field must be a JSON string, which becomes the new result.
                var decrypted = unified._secureNetworkManager.decrypt(content, encryptKeyId).await();
                var dataobj = decrypted["data"];
                res.result = JSON.parse(dataobj as String) as UTSJSONObject;
                res
            } else {
                res
            }

        }
    };

}
