/*
 * Keeps Tencent login state in local storage, with one set of keys per service space, and defines
 * the small types passed around the OAuth code. Each getter reads storage on every access rather
 * than caching. Every key has the form tcb_<name>_<spaceId>, so distinct spaces never share a
 * token. resetAccessToken clears the token and its expiry together, so neither outlives the other.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync

/**
 * 腾讯云的登录状态，按空间存于本地存储。
 */
open class Store(private val spaceId: String) {
    /**
     * Example: name access_token in space s1 gives the key tcb_access_token_s1.
     */
    private fun _key(name: String): String {
        return "tcb_${name}_${this.spaceId}"
    }

    /**
     * The casts assume the stored value has the expected type; a value of another type fails the
     * cast.
     */
    val accessToken: String? get() = getStorageSync(this._key("access_token")) as String?
    val accessTokenExpire: Number? get() = getStorageSync(this._key("access_token_expire")) as Number?
    val tokenType: String? get() = getStorageSync(this._key("token_type")) as String?
    val loginType: String? get() = getStorageSync(this._key("login_type")) as String?
    val deviceId: String? get() = getStorageSync(this._key("device_id")) as String?
    val tcbTrace: String? get() = getStorageSync(this._key("tcb_trace")) as String?

    fun setAccessToken(accessToken: String) {
        setStorageSync(this._key("access_token"), accessToken)
    }

    fun setAccessTokenExpire(accessTokenExpire: Number) {
        setStorageSync(this._key("access_token_expire"), accessTokenExpire)
    }

    fun setTokenType(tokenType: String) {
        setStorageSync(this._key("token_type"), tokenType)
    }

    fun resetAccessToken() {
        setStorageSync(this._key("access_token"), null)
        setStorageSync(this._key("access_token_expire"), null)
    }
}

open class OAuthProps(open var env: String, open var store: Store)

open class OAuthRequestOptions(open var method: String, open var withAccessToken: Boolean? = null)

open class GetAccessTokenResult(open var accessToken: String, open var tokenType: String)
