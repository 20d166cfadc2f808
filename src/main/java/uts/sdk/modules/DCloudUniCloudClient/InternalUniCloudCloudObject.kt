/*
 * Calls methods of a named cloud object by sending the method name and arguments through the
 * client's callFunction. Each call may show a loading indicator and attaches a secret type chosen
 * for that method. It stores any refreshed token, turns a nonzero errCode into a UniCloudError and
 * re-parses the result into the requested type. On failure it shows a toast or modal unless custom
 * UI is on, and may repeat the call. _callMethod wraps this and emits a response event for each
 * outcome.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.hideLoading
import io.dcloud.uniapp.extapi.showLoading
import io.dcloud.uniapp.extapi.showToast
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals
import java.lang.reflect.Type
import kotlin.jvm.JvmName
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

open class InternalUniCloudCloudObject(client: UniCloudUnified, name: String, options: UniCloudImportObjectOptions) {
	@JvmField
	internal var _name: String = name
	@JvmField
	internal var _client: UniCloudUnified = client
	private var _customUI: Boolean = false
	private var _loadingUITitle = "加载中..."
	private var _loadingUIMask = true
	private var _errorUIType = "modal"
	private var _errorUIRetry = false
	/**
	 * Maps method names to secret types. The key "*" is the fallback for methods that have no
	 * entry of their own.
	 */
	private var _secretMethods: UTSJSONObject = UTSJSONObject()
	init {
		this._initUIOptions(options)
		if (options.secretMethods != null) {
			this._secretMethods = options.secretMethods!!
		}
	}
	private fun _initUIOptions(options: UniCloudImportObjectOptions) {
		if (options.customUI != null) {
			this._customUI = options.customUI!!
		}
		if (options.loadingOptions != null) {
			val loadingOptions = options.loadingOptions
			if (loadingOptions!!.title != null) {
				this._loadingUITitle = loadingOptions.title!!
			}
			if (loadingOptions.mask != null) {
				this._loadingUIMask = loadingOptions.mask!!
			}
		}
		if (options.errorOptions != null) {
			val errorOptions = options.errorOptions
			if (errorOptions!!.type != null) {
				this._errorUIType = errorOptions.type!!
			}
			if (errorOptions.retry != null) {
				this._errorUIRetry = errorOptions.retry!!
			}
		}
	}
	internal fun <T : Any?> _internalCallMethod(methodName: String, args: UTSArray<Any>, genericType: Type): UTSPromise<T> {
		if (!this._customUI) {
			showLoading(ShowLoadingOptions(this._loadingUITitle, this._loadingUIMask))
		}
		// An exact method entry wins, then "*", otherwise null. For example, {"*": "x", "save":
		// "y"} gives save "y" and load "x".
		var secretType: String? = null
		if (this._secretMethods.get(methodName) != null) {
			secretType = this._secretMethods.get(methodName) as String;
		} else if (this._secretMethods.get("*") != null) {
			secretType = this._secretMethods.get("*") as String;
		}
		return this._client.callFunction(UniCloudCallFunctionOptions(this._name, object : UTSJSONObject() {
				var method = methodName
				var params = args
			}, secretType)).then({ res: UniCloudCallFunctionResult<UTSJSONObject> -> 
			val result = res.result
			val requestId = res.requestId
			val errCode = result["errCode"]
			val errMsg = result["errMsg"]
			val errSubject = result["errSubject"]
			// A newToken that has both token and tokenExpired is stored and broadcast before the
			// error check, so it takes effect even when the call fails.
			if (result["newToken"] != null) {
				val newToken = result["newToken"] as UTSJSONObject
				if (newToken["token"] != null && newToken["tokenExpired"] != null) {
					val token = newToken["token"] as String
					val tokenExpired = newToken["tokenExpired"] as Number
					setUniIdToken(token, tokenExpired)
					this._client.refreshTokenEventEmitter.emit("refreshToken", UniCloudRefreshTokenEvent(token, tokenExpired))
				}
			}
			// Failure needs a non-null errMsg and a non-null errCode other than 0. For example,
			// errCode 0, or a missing errMsg, passes through as success.
			if (errMsg != null && errCode != null && !numberEquals(errCode, 0)) {
				// Only string codes found in UNI_ID_CLOUD_OBJECT_ERR raise the need-login event. A
				// numeric errCode is thrown without it.
				if (UTSAndroid.`typeof`(errCode) == "string" && UNI_ID_CLOUD_OBJECT_ERR.has(errCode as String)) {
					responseNeedLoginEventEmitter.emit(RESPONSE_NEED_LOGIN_EVENT_NAME, LoginStatusError(errCode as String, errMsg as String))
				}
				throw createUniCloudError(
					errMsg as String,
					errCode,
					_uO("requestId" to requestId, "detail" to result),
					errSubject as String?
				)
			}
			_uO("requestId" to requestId, "result" to result)
		} as (res: UniCloudCallFunctionResult<UTSJSONObject>) -> UTSJSONObject).then({ res: UTSJSONObject -> 
			if (!this._customUI) {
				hideLoading()
			}
			// A requestId that is not a string becomes an empty string.
			val requestId = if (UTSAndroid.`typeof`(res["requestId"]) == "string") {
				res["requestId"] as String
			} else {
				"";
			}
	
			val result = res["result"] as UTSJSONObject
			// Re-parse the raw result into the requested result type
	
			val realResult = JSON.parse<T>(JSON.stringify(result)!!, genericType)
			if (realResult == null) {
				throw createUniCloudError(
				"Failed to parse result",

				ERROR_CODE["SYSTEM_ERROR"] as String,

					_uO("requestId" to requestId)
				)
			}

				return@then realResult
		} as (value: UTSJSONObject) -> Any?, { err: UniCloudError ->
			if (this._customUI) {
				throw err
			}

			hideLoading()
			if (this._errorUIType == "toast") {
				showToast(ShowToastOptions(err.errMsg, "none"))
				throw err
			}

			// Without retry the modal is shown but not awaited, and the error rejects at once.
			if (!this._errorUIRetry) {
				showRetryModal("提示", err.errMsg, this._errorUIRetry)
				throw err
			}
			// With retry on, the promise waits for the modal. Confirming restarts the whole call,
			// loading and token handling included, and this can repeat after each failure.
			return@then showRetryModal("提示", err.errMsg, this._errorUIRetry).then({ retry: Boolean ->
				if (!retry) {
					throw err
				}
				return@then this._internalCallMethod<T>(methodName, args, genericType)
			} as (value: Boolean) -> Any?)
		} as (reason: UniCloudError) -> Any?) as UTSPromise<T>
	}
	/**
	 * JvmName keeps this non-generic overload apart from the generic one on the JVM.
	 */
	@JvmName("callMethod0")
	fun callMethod(methodName: String, args: UTSArray<Any>): UTSPromise<UTSJSONObject> {
		return this._callMethod<UTSJSONObject>(methodName, args, UTSJSONObjectType)
	}
	/**
	 * Emits a cloudobject response event with either the result or the error, then passes the same
	 * outcome on.
	 */
	open fun <T : Any?> _callMethod(methodName: String, args: UTSArray<Any>, genericType: Type): UTSPromise<T> {
		return this._internalCallMethod<T>(methodName, args, genericType).then({ result: T ->
			this._client.responseEventEmitter.emit("response", UniCloudResponseEvent("cloudobject", this._name, result as Any))
			return@then result
		} as (value: T) -> Any?, { err: UniCloudError ->
			this._client.responseEventEmitter.emit("response", UniCloudResponseEvent("cloudobject", this._name, err))
			throw err
		} as (reason: UniCloudError) -> Any?) as UTSPromise<T>
	}
	/**
	 * Reified T lets the call site's type be captured and passed on as genericType.
	 */
	@JvmName("callMethod1")
	inline fun <reified T : Any?> callMethod(methodName: String, args: UTSArray<Any>): UTSPromise<T> {
		val genericType = UTSAndroid.getGenericType<T>()
		return this._callMethod<T>(methodName, args, genericType)
	}
}
