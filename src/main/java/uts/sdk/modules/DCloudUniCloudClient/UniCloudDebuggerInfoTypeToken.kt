/*
 * Gson type token that captures UniCloudDebuggerInfo for generic deserialization.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.gson.reflect.TypeToken

internal open class UniCloudDebuggerInfoTypeToken: TypeToken<UniCloudDebuggerInfo>() {}
