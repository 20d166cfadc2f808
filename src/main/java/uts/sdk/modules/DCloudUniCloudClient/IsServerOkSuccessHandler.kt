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
                // The body must be a JSON object, or this cast throws.
                val body = `res`.`data` as UTSJSONObject;
                `resolve`(numberEquals(body["code"], 0));
            } else {
                `resolve`(false);
            }
    
        };
}
