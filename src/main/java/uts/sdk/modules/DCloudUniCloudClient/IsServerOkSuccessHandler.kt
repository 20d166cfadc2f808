package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess

/**
 * Reports ok only for HTTP 200 with a body code of 0. Any other status resolves false.
 */
internal inline fun isServerOkSuccessHandler(crossinline `resolve`: (`ok`: Boolean) -> Unit): (`res`: RequestSuccess<Any?>) -> Unit {
        return fun (`res`: RequestSuccess<Any?>) {
            if (numberEquals(`res`.statusCode, 200)) {
                // A body that is not a JSON object has no code, so the server is not ok.
                val body = `res`.`data` as? UTSJSONObject;
                `resolve`(numberEquals(body?.get("code"), 0));
            } else {
                `resolve`(false);
            }
    
        };
}
