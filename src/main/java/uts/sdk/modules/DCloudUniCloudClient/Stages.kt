/*
 * Builds a chain of database stages, serializes it into a command object and runs it through the
 * client's cloud function call, turning the raw result object into a typed result. push builds a
 * new Stages from the concatenated stage list, and toJSON wraps each stage's method and params
 * under $newDb or $db depending on _isNew. Every send method goes through _send, which checks the
 * returned errCode, may emit a need-login event and stores refreshed tokens. Each send method then
 * emits a "response" event carrying either the typed result or the error before returning it or
 * rethrowing it.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals

/**
 * _client may be null here, but any send call then throws the SYSTEM_ERROR from _send.
 */
open class Stages (
	private var _stages: UTSArray<Stage> = _uA(),
	private var _isNew: Boolean = false,
	internal var _client: UniCloudUnified? = null
) {
	/**
	 * Returns a new instance that keeps the same _isNew flag and client, and this instance's
	 * _stages is not reassigned, so callers must keep the returned value.
	 */
	fun push(stage: Stage) : Stages {
		return Stages(
			_stages.concat(stage),
			_isNew,
			_client
		)
	}
	
	/**
	 * Example: stages (where, [q]) then (get, []) with _isNew false give {"$db":
	 * [{"$method":"where","$param":[q]}, {"$method":"get","$param":[]}]}.
	 */
	fun toJSON() : UTSJSONObject {
		val stages: UTSArray<UTSJSONObject> = _uA()
		_stages.forEach { item, _ ->
			stages.push(object : UTSJSONObject() {
				var `$method`: String = item.`$method`
				var `$param`: UTSArray<Any>? = item.`$param`
			})
		}
		
		if (this._isNew) {
			return object : UTSJSONObject() {
				var `$newDb`: UTSArray<UTSJSONObject> = stages
			}
		} else {
			return object : UTSJSONObject() {
				var `$db`: UTSArray<UTSJSONObject> = stages
			}
		}
	}
	
	/**
	 * 触发响应事件 response
	 */
	internal fun _emitResponse(content: Any?) {
		// The !! relies on _send having already checked the client, which holds whenever a send
		// handler reaches this call.
		_client!!.responseEventEmitter.emit(
			"response", UniCloudResponseEvent("clientdb", "", content)
		)
	}
	
	fun sendMultiSend(multiCommand: UTSArray<UTSJSONObject>) : UTSPromise<UniCloudDBMultiSendResult> {
		// Passing multiCommand makes _send send these commands as they are instead of serializing
		// this chain's stages.
		return this._send(_uO("multiCommand" to multiCommand))
			.then<UniCloudDBMultiSendResult,Any>(fun(data: UTSJSONObject) : UniCloudDBMultiSendResult {
				// An item's data stays null when the server omits it, and requestId is likewise
				// optional, while errCode and errMsg are read unconditionally.
				var result = UniCloudDBMultiSendResult(dataList = (data["dataList"] as UTSArray<UTSJSONObject>).map(fun (item: UTSJSONObject): UniCloudDBMultiSendResultItem {
					return UniCloudDBMultiSendResultItem(
						errCode = item["errCode"] as Any,
						errMsg = item["errMsg"] as String,
						data = if (item["data"] != null) { item["data"] as UTSArray<UTSJSONObject> } else { null }
					)
				}), requestId = if (data["requestId"] != null) { data["requestId"] as String } else { null })
				this._emitResponse(result)
				return result
			}, fun(err: Any?): Nothing? {
				val error = err as UniCloudError
				this._emitResponse(error)
				throw error
			})
	}
	fun sendAdd() : UTSPromise<UniCloudDBAddResult> {
		// An empty options object takes the command branch in _send, so the stages from toJSON are
		// what get sent.
		return this._send(UTSJSONObject())
			.then<UniCloudDBAddResult,Any>(fun(data: UTSJSONObject) : UniCloudDBAddResult {
				var result = UniCloudDBAddResult(id = data["id"] as String, requestId = if (data["requestId"] != null) { data["requestId"] as String } else { null })
				this._emitResponse(result)
				return result
			}, fun(err: Any?): UniCloudDBAddResult? {
					val error = err as UniCloudError
					this._emitResponse(error)
					throw error
			})
	}
	fun sendBatchAdd() : UTSPromise<UniCloudDBBatchAddResult> {
		return this._send(UTSJSONObject())
			.then<UniCloudDBBatchAddResult,Any>(fun(data: UTSJSONObject) : UniCloudDBBatchAddResult {
				var result = UniCloudDBBatchAddResult(ids = data["ids"] as UTSArray<String>, inserted = data["inserted"] as Number, requestId = if (data["requestId"] != null) { data["requestId"] as String } else { null })
				this._emitResponse(result)
				return result
			}, fun(err: Any?): UniCloudDBBatchAddResult? {
				val error = err as UniCloudError
				this._emitResponse(error)
				throw error
			})
	}
	fun sendUpdate() : UTSPromise<UniCloudDBUpdateResult> {
		return this._send(UTSJSONObject())
			.then<UniCloudDBUpdateResult,Any>(fun(data: UTSJSONObject) : UniCloudDBUpdateResult {
				var result = UniCloudDBUpdateResult(updated = data["updated"] as Number, requestId = if (data["requestId"] != null) { data["requestId"] as String } else { null })
				this._emitResponse(result)
				return result
			}, fun(err: Any?): UniCloudDBUpdateResult? {
				val error = err as UniCloudError
				this._emitResponse(error)
				throw error
			})
	}
	fun sendRemove() : UTSPromise<UniCloudDBRemoveResult> {
		return this._send(UTSJSONObject())
			.then<UniCloudDBRemoveResult,Any>(fun(data: UTSJSONObject) : UniCloudDBRemoveResult {
				var result = UniCloudDBRemoveResult(deleted = data["deleted"] as Number, requestId = if (data["requestId"] != null) { data["requestId"] as String } else { null })
				this._emitResponse(result)
				return result
			}, fun(err: Any?): UniCloudDBRemoveResult? {
				val error = err as UniCloudError
				this._emitResponse(error)
				throw error
			})
	}
	fun sendGet() : UTSPromise<UniCloudDBGetResult> {
		return this._send(UTSJSONObject())
			.then<UniCloudDBGetResult,Any>(fun(data: UTSJSONObject) : UniCloudDBGetResult {
				// data is required, but count and requestId become null when absent.
				var result = UniCloudDBGetResult(data = data["data"] as UTSArray<UTSJSONObject>, count = if (data["count"] != null) { data["count"] as Number } else { null }, requestId = if (data["requestId"] != null) { data["requestId"] as String } else { null })
				this._emitResponse(result)
				return result
			}, fun(err: Any?): UniCloudDBGetResult? {
				val error = err as UniCloudError
				this._emitResponse(error)
				throw error
			})
	}
	fun sendCount() : UTSPromise<UniCloudDBCountResult> {
		return this._send(UTSJSONObject())
			.then<UniCloudDBCountResult,Any>(fun(data: UTSJSONObject) : UniCloudDBCountResult {
				var result = UniCloudDBCountResult(total = data["total"] as Number, requestId = if (data["requestId"] != null) { data["requestId"] as String } else { null })
				this._emitResponse(result)
				return result
			}, fun(err: Any?): UniCloudDBCountResult? {
				val error = err as UniCloudError
				this._emitResponse(error)
				throw error
			})
	}
	
	private fun _send(options: UTSJSONObject?) : UTSPromise<UTSJSONObject> {
		// This throw happens synchronously, before any promise exists, so it reaches the caller
		// directly and no response event is emitted.
		if (this._client == null) throw createUniCloudError(ERROR_MESSAGE.get("SYSTEM_ERROR") as String, ERROR_CODE.get("SYSTEM_ERROR") as String)
		
		var functionData = UTSJSONObject()
		// sendMultiSend
		if (options != null && options["multiCommand"] != null) {
			functionData = object : UTSJSONObject() {
				var multiCommand: Any? = options["multiCommand"]
			}
		} else {
			functionData = object : UTSJSONObject() {
				// this@Stages is needed because a plain this inside the anonymous object would
				// refer to the object itself.
				var command: UTSJSONObject = this@Stages.toJSON()
			}
		}
		
		return this._client!!.callFunction(UniCloudCallFunctionOptions(
			CLIENT_DB_FUNCTION_NAME,
			functionData
		)).then<UTSJSONObject,Any>(fun(res: UniCloudCallFunctionResult<UTSJSONObject>) : UTSJSONObject {
			val errCode = res.result["errCode"]
			val errMsg = res.result["errMsg"]
			
			// An errCode of "" or 0 counts as success and falls through, a string such as "X"
			// raises with that string code, and a number such as 5 raises with a numeric code.
			if (errCode != null) {
				// The need-login event fires before the error is thrown, and only for string codes
				// listed in UNI_ID_CLIENT_DB_ERR.
				if (UTSAndroid.`typeof`(errCode) == "string" && UNI_ID_CLIENT_DB_ERR.has(errCode as String)) {
					// 通知需要登录
					responseNeedLoginEventEmitter.emit(
						RESPONSE_NEED_LOGIN_EVENT_NAME,
						LoginStatusError(
							code = errCode as String,
							msg = errMsg as String
						)
					)
				}
				
				val errCodeType = UTSAndroid.`typeof`(errCode)
				if (
					errCodeType == "string"
					&& errCode != ""
				) {
					throw createUniCloudError(errMsg as String, errCode as String)
				}
				if (
					(
						errCodeType == "number"
						|| errCodeType == "Int"
					)
					&& !numberEquals(errCode, 0)
				) {
					throw createUniCloudError(errMsg as String, errCode as Number)
				}
			}
			
			val token = res.result["token"]
			val tokenExpired = res.result["tokenExpired"]
			// A token is stored and the refreshToken event is emitted only when both the token and
			// its expiry are present.
			if (token != null && tokenExpired != null) {
				setUniIdToken(token as String, tokenExpired as Number)
				
				// emit event
				this._client!!.refreshTokenEventEmitter.emit("refreshToken", UniCloudRefreshTokenEvent(
					token = token as String,
					tokenExpired = tokenExpired as Number
				))
			}
			
			// The whole result object is returned, including any zero or empty errCode, and each
			// send method picks its own fields from it.
			return res.result
		})
	}
	
}
