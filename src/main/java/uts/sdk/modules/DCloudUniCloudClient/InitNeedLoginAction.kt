/*
 * Function object that runs initNeedLogin when invoked, with no arguments.
 */
package uts.sdk.modules.DCloudUniCloudClient

internal object InitNeedLoginAction: Function0<Unit> {
    override operator fun invoke() {
        initNeedLogin();
    }
}
