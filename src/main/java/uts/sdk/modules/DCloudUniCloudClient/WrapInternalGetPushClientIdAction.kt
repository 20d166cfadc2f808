/*
 * Promise executor that fetches the push client id. It resolves with the id, or rejects with a
 * UTSError built from a callback error or a thrown exception.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSError

internal object WrapInternalGetPushClientIdAction: Function2<(res: String) -> Unit, (error: Any) -> Unit, Unit> {
	override operator fun invoke(resolve: (res: String) -> Unit, reject: (error: Any) -> Unit) {
		try {
			internalGetPushClientId{error , cid ->
				if (error != null) {
					reject(UTSError(error.toString()))
					return@internalGetPushClientId
				}
				resolve(cid!!)
			}
		} catch (error: Throwable) {
			reject(UTSError(error.toString()))
		}
	}
}
