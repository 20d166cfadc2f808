/*
 * Obtains and caches anonymous-login access tokens for a cloud environment and sends POST requests
 * to its auth API. getAccessToken reads the token and expiry from the shared Store. When
 * isAccessTokenExpired reports them stale, it asks _fetchAccessTokenHub, which wraps
 * _fetchAccessToken, for a new one. _fetchAccessToken posts to the anonymous sign-in endpoint
 * through _request and writes the token, expiry and type back into the Store, where getAccessToken
 * then reads the type. _request adds a random request id and a device id to every call and, when
 * asked, an authorization header built from getAccessToken.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.wrapUTSPromise
import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions

open class OAuth(props: OAuthProps) {
    private val _store: Store
    private var _baseURL: String
    private val _fetchAccessTokenHub: PromiseHub<String>

    init {
        this._store = props.store
        // The env value becomes the first label of the host, so each environment has its own base
        // URL; actions such as /auth/v1/signin/anonymously are appended to it as paths.
        this._baseURL = "https://${props.env}.ap-shanghai.tcb-api.tencentcloudapi.com"
        // Token fetches go through this hub, under the NOT_PENDING retry rule, rather than calling
        // _fetchAccessToken directly.
        this._fetchAccessTokenHub = PromiseHub({ this._fetchAccessToken() }, PROMISE_RETRY_RULE.NOT_PENDING)
    }

    private var _deviceId: String? = null

    private fun _request(action: String, data: UTSJSONObject, options: OAuthRequestOptions): UTSPromise<UTSJSONObject> {
        return wrapUTSPromise(suspend {
            val headers = _uO(
                "x-request-id" to generateRandomString(),
                "x-device-id" to this._getDeviceId()
            )
            // Only an explicit true adds the header; null or false send the request without
            // authorization.
            if (options.withAccessToken == true) {
                val accessTokenResult = getAccessToken().await()
                headers["authorization"] = "${accessTokenResult.tokenType} ${accessTokenResult.accessToken}"
            }
            UTSPromise(fun(resolve, reject){
                val requestOptions = RequestOptions<UTSJSONObject>(
                    url = "${this._baseURL}${action}",
                    data = data,
                    header = headers,
                    method = "POST",
                    dataType = "json",
                    success = { res ->
                        val responseData = res.data
                        if (responseData != null) {
                            resolve(responseData)
                        } else {
                            // A success callback whose data is null is still turned into a
                            // rejection with the SYSTEM_ERROR code.
                            reject(createUniCloudError("request failed", ERROR_CODE["SYSTEM_ERROR"] as String))
                        }
                    },
                    fail = { err ->
                        reject(err)
                    }
                )
                NetworkManager.getInstance().request(requestOptions, RequestNetworkListener(requestOptions, UTSAndroid.getGenericType<UTSJSONObject>(), UTSAndroid.getGenericClassName<UTSJSONObject>()))
            })
        })
    }

    private fun _getDeviceId(): String {
        // Once set, the id stays in memory and is reused for every later request; otherwise the
        // Store's id is taken, or a random one is made when the Store's is null or empty.
        if (this._deviceId != "" && this._deviceId != null) {
            return this._deviceId!!
        }
        val deviceId = this._store.deviceId
        if (deviceId == null || deviceId == "") {
            val newDeviceId = generateRandomString()
            this._deviceId = newDeviceId
        } else {
            this._deviceId = deviceId
        }
        return this._deviceId!!
    }

    private fun _fetchAccessToken(): UTSPromise<String> {
        return wrapUTSPromise(suspend {
            val loginType = this._store.loginType
            // Only a missing, empty or ANONYMOUS login type may be refreshed here; any other type
            // rejects with SYSTEM_ERROR.
            if (loginType != null && loginType != "" && loginType != "ANONYMOUS") {
                throw createUniCloudError("非匿名登录不支持刷新 access token", ERROR_CODE["SYSTEM_ERROR"] as String)
            }
            val response = this._request("/auth/v1/signin/anonymously", UTSJSONObject(), OAuthRequestOptions(method = "post")).await()
            this._store.setAccessToken(response.get("access_token") as String)
            // expires_in is in seconds; for 7200 the stored expiry is now plus 7,200,000 ms.
            this._store.setAccessTokenExpire(Date.now() + (response.get("expires_in") as Number) * 1000)
            this._store.setTokenType(response.get("token_type") as String)
            response.get("access_token") as String
        })
    }

    open fun isAccessTokenExpired(accessToken: String?, accessTokenExpire: Number?): Boolean {
        // Expiry is compared in milliseconds against Date.now(); a token whose expiry equals the
        // current time still counts as valid.
        return (accessToken == null) || (accessTokenExpire == null) || (accessTokenExpire < Date.now())
    }

    open fun getAccessToken(): UTSPromise<GetAccessTokenResult> {
        return wrapUTSPromise(suspend {
            val accessToken = this._store.accessToken
            val accessTokenExpire = this._store.accessTokenExpire
            val token = GetAccessTokenResult(
                accessToken = accessToken ?: "",
                tokenType = ""
            )
            if (this.isAccessTokenExpired(accessToken, accessTokenExpire)) {
                token.accessToken = this._fetchAccessTokenHub.exec().await()
            }
            // Read after any refresh, so the type matches the token just stored.
            token.tokenType = this._store.tokenType!!
            token
        })
    }
}
