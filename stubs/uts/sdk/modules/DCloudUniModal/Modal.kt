// Stand-in for the app host's modal module: the options and results of showModal.
package uts.sdk.modules.DCloudUniModal

/**
 * Unlike the host's showModal options, there is no cancelText, editable or complete option here.
 */
open class ShowModalOptions(
    var title: String? = null,
    var content: String? = null,
    var showCancel: Boolean? = true,
    var confirmText: String? = null,
    var success: ((UniShowModalResult) -> Unit)? = null,
    var fail: ((UniShowModalFail) -> Unit)? = null
)

open class UniShowModalResult(var confirm: Boolean, var cancel: Boolean)

open class UniShowModalFail(var errMsg: String)
