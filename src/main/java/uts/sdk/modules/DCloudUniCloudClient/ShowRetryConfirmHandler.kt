/*
 * Modal success callback that resolves true only when retry is enabled and the user confirmed.
 */
package uts.sdk.modules.DCloudUniCloudClient

import uts.sdk.modules.DCloudUniModal.UniShowModalResult

internal class ShowRetryConfirmHandler(
	private val resolve: (res: Boolean) -> Unit,
	private val showRetry: Boolean
) : (UniShowModalResult) -> Unit {
	override operator fun invoke(res: UniShowModalResult) {
		resolve(showRetry && res.confirm)
	}
}
