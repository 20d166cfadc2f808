/*
 * Builds a request fail callback that reports any network failure as not ok.
 */
package uts.sdk.modules.DCloudUniCloudClient

import uts.sdk.modules.DCloudUniNetwork.RequestFail

internal inline fun isServerOkFailHandler(crossinline `resolve`: (`ok`: Boolean) -> Unit): (`fail`: RequestFail) -> Unit {
        return { _ ->
            `resolve`(false);
    
        };
}
