package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject

/**
 * The callback takes the value first and the key second, and writes each entry into dataCopy.
 */
internal inline fun setDataCopyEntry(`dataCopy`: UTSJSONObject): (`keyValue`: Any?, `key`: String) -> Unit {
									    return fun (`keyValue`: Any?, `key`: String) {
									        `dataCopy`.set(`key`, `keyValue`);
									
									    }
									}
