/*
 * JSON object holding the call's secretType and, as encryptKeyId, the string stored under "key" in
 * the encryption result.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject

internal class EncryptionOptionsJson(`options`: UniCloudCallFunctionOptions, `encryptDataResult`: UTSJSONObject) : UTSJSONObject() {
    var `secretType`: String? = `options`.`secretType`
    var `encryptKeyId`: String = `encryptDataResult`.get("key") as String
}
