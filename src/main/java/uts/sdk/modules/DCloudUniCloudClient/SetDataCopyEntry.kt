/*
 * Returns a callback that writes each value and key pair it receives into dataCopy under that key.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject

internal fun setDataCopyEntry(`dataCopy`: UTSJSONObject): (`value`: Any?, `key`: String) -> Unit {
									    return fun (`value`: Any?, `key`: String) {
									        `dataCopy`.set(`key`, `value`);
									
									    }
									}
