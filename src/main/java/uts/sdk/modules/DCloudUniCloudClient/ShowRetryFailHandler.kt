package uts.sdk.modules.DCloudUniCloudClient

import uts.sdk.modules.DCloudUniModal.UniShowModalFail

private class ShowRetryFailHandler(
	private val resolve: (res: Boolean) -> Unit
) : (fail: UniShowModalFail) -> Unit {
	override operator fun invoke(fail: UniShowModalFail) {
		// A failed modal counts as declining, so the promise still settles.
		resolve(false)
	}
}
