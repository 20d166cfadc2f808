/*
 * Modal failure callback that resolves false, so a failed dialog counts as declining.
 */
package uts.sdk.modules.DCloudUniCloudClient

import uts.sdk.modules.DCloudUniModal.UniShowModalFail

internal class ShowRetryFailHandler(
	private val resolve: (res: Boolean) -> Unit
) : (UniShowModalFail) -> Unit {
	override operator fun invoke(fail: UniShowModalFail) {
		resolve(false)
	}
}
