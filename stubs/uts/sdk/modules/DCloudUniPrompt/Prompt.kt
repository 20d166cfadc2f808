// Stand-in for the app host's prompt module: the options of showLoading and showToast.
package uts.sdk.modules.DCloudUniPrompt

open class ShowLoadingOptions(var title: String, var mask: Boolean? = null)

/**
 * The host's toast options also include duration, mask and callbacks, which are absent here.
 */
open class ShowToastOptions(var title: String, var icon: String? = null)
