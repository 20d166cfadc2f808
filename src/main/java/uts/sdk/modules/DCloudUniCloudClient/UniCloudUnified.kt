/*
 * Builds one uniCloud client facade over the Aliyun, Tencent, Alipay or dummy backend, picked from
 * the provider string in the constructor. A cloud function call goes through callFunction. It
 * first snapshots the caller's data and then runs _prepareEncryptionOptions to attach the
 * verification sign and encrypt the payload. Next, _getCallFunctionOptions adds client info and
 * the token, and _prepareFunction chooses between the cloud and a local debug server. Each
 * instance holds a cached system-info object and two PromiseHubs that wrap the local-server probe
 * and the client-key setup. Uploads, temp URLs, object imports and WebSockets are handed straight
 * to the chosen client or helper.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.getSystemInfoSync
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise
import uts.sdk.modules.DCloudUniWebsocket.SocketTask

/**
 * 统一调用各云服务商的客户端对象。
 */
class UniCloudUnified(options: UniCloudInitOptions) {
	/**
	 * 状态通知的事件发射器。
	 */
	var responseEventEmitter = EventEmitter<UniCloudResponseEvent>()

	/**
	 * Token 可能被更新的通知。
	 */
	var refreshTokenEventEmitter = EventEmitter<UniCloudRefreshTokenEvent>()

	/**
	 * 缓存的基础系统信息。
	 */
	private var _baseSystemInfo: UTSJSONObject = UTSJSONObject()

	/**
	 * Base System Info 是否初始化完成。
	 */
	private var _hasBaseSystemInfo: Boolean = false

	/**
	 * uniCloud client 对象。
	 */
	internal val _client: BaseUniCloud

	/**
	 * 当前云 provider。
	 */
	internal val _provider: String

	/**
	 * 空间 Id。
	 */
	internal val _spaceId: String

	/**
	 * 云配置
	 */
	var config: UniCloudInitOptions

	/**
	 * 准备本地调试服务的 Promise Hub。
	 */
	private val _prepareLocalServerHub: PromiseHub<UniCloudConnectInfo>

	/**
	 * 安全网络管理器。
	 */
	internal val _secureNetworkManager: SecureNetworkManager

	/**
	 * 确保 AppClientKey 对应的 Promise Hub。
	 */
	private val _ensureClientKeyHub: PromiseHub<Unit>
	
	/**
	 * Provider, spaceId, config and the secure network manager are set before the branch, so they
	 * exist even when a branch throws. Each branch of the when either assigns _client once or
	 * throws, which is what lets _client be a val.
	 */
	init {
		val provider = options.provider
		val spaceId = options.spaceId
		val clientSecret = options.clientSecret
		val endpoint = options.endpoint
		val spaceAppId = options.spaceAppId
		val accessKey = options.accessKey
		val secretKey = options.secretKey
		val wsEndpoint = options.wsEndpoint

		this._provider = provider
		this._spaceId = spaceId
		this.config = options
		this._secureNetworkManager = SecureNetworkManager(provider, spaceId)

		// Aliyun requires clientSecret, "tencent" and "tcb" need only spaceId, Alipay requires
		// spaceAppId, accessKey and secretKey, and the empty string gets DummyUniCloud. For
		// example, provider "tcb" builds UniCloudTencent, while "qcloud" throws "Unsupported
		// uniCloud provider: qcloud" with INVALID_PARAM.
		when (provider) {
			"aliyun" -> {
				if (clientSecret == null) {
					throw createUniCloudError("Parameter required: clientSecret",
						ERROR_CODE.get("PARAM_REQUIRED") as String)
				}
				// Only clientSecret and endpoint are forwarded besides provider and spaceId; the
				// other options are dropped as null.
				this._client = UniCloudAliyun(UniCloudInitOptions(provider,
					null,
					spaceId,
					clientSecret,
					endpoint,
					null,
					null,
					null,
					null
				))
			}
			"tencent", "tcb"-> {
				this._client = UniCloudTencent(UniCloudInitOptions(provider,
					null,
					spaceId,
					null,
					null,
					null,
					null,
					null,
					null
				))
			}
			"alipay"-> {
				if (spaceAppId == null) {
					throw createUniCloudError("Parameter required: spaceAppId",
						ERROR_CODE.get("PARAM_REQUIRED") as String)
				}
				if (accessKey == null) {
					throw createUniCloudError("Parameter required: accessKey",
						ERROR_CODE.get("PARAM_REQUIRED") as String)
				}
				if (secretKey == null) {
					throw createUniCloudError("Parameter required: secretKey",
						ERROR_CODE.get("PARAM_REQUIRED") as String)
				}
				// Alipay is the only branch that forwards wsEndpoint along with its three
				// credentials.
				this._client = UniCloudAlipay(UniCloudInitOptions(provider,
					null,
					spaceId,
					null,
					endpoint,
					spaceAppId,
					accessKey,
					secretKey,
					wsEndpoint
				))
			}
			"" -> {
				this._client = DummyUniCloud(UniCloudInitOptions(provider,
					null,
					spaceId,
					null,
					null,
					null,
					null,
					null,
					null
				))
			}
			else -> {
				throw createUniCloudError("Unsupported uniCloud provider: " + provider,
					ERROR_CODE.get("INVALID_PARAM") as String)
			}
		}

		// The hubs are built last and their lambdas call back into this instance, so neither probe
		// nor key setup runs until exec() is first called.
		this._prepareLocalServerHub = PromiseHub(fun (): UTSPromise<UniCloudConnectInfo> {
				return this._prepareLocalServer()
			}, PROMISE_RETRY_RULE.REJECTED)
		this._ensureClientKeyHub = PromiseHub(fun (): UTSPromise<Unit> {
				return this._ensureClientKey()
			}, PROMISE_RETRY_RULE.NOT_PENDING)
		InitNeedLoginAction()
	}

	/**
	 * 设置自定义客户端信息。
	 */
	fun setCustomClientInfo(info: UTSJSONObject) {
		// _getSystemInfo reads this value, and any key it shares with the base system info is
		// overwritten there.
		customClientInfo = info
	}

	/**
	 * The first call queries getSystemInfoSync and keeps the result; later calls return that same
	 * object instance without querying again.
	 */
	private fun _getBaseSystemInfo(): UTSJSONObject {
		if (this._hasBaseSystemInfo) {
			return this._baseSystemInfo
		}

		val systemInfo = getSystemInfoSync()
		val appId = systemInfo.appId
		val appLanguage = systemInfo.appLanguage
		val appName = systemInfo.appName
		val appVersion = systemInfo.appVersion
		val appVersionCode = systemInfo.appVersionCode
		val appWgtVersion = systemInfo.appWgtVersion
		val browserName = systemInfo.browserName
		val browserVersion = systemInfo.browserVersion
		val deviceBrand = systemInfo.deviceBrand
		val deviceId = systemInfo.deviceId
		val deviceModel = systemInfo.deviceModel
		val deviceType = systemInfo.deviceType
		val osName = systemInfo.osName
		val osVersion = systemInfo.osVersion
		val romName = systemInfo.romName
		val romVersion = systemInfo.romVersion
		val ua = systemInfo.ua
		val uniPlatform = systemInfo.uniPlatform
		val uniRuntimeVersion = systemInfo.uniRuntimeVersion
		val uniRuntimeVersionCode = systemInfo.uniRuntimeVersionCode
		val uniCompilerVersion = systemInfo.uniCompilerVersion
		val uniCompilerVersionCode = systemInfo.uniCompilerVersionCode

		// appId, deviceId, osName and uniPlatform are stored twice, under upper-case keys (APPID,
		// DEVICEID, OS, PLATFORM) and under their own names.
		this._baseSystemInfo = _uO(
			"APPID" to appId,
			"DEVICEID" to deviceId,
			"OS" to osName,
			"PLATFORM" to uniPlatform,

			"appId" to appId,
			"appLanguage" to appLanguage,
			"appName" to appName,
			"deviceId" to deviceId,
			"osName" to osName,
			"uniPlatform" to uniPlatform,
			"osVersion" to osVersion,
			"romName" to romName,
			"romVersion" to romVersion,
			"appVersion" to appVersion,
			"appVersionCode" to appVersionCode,
			"appWgtVersion" to appWgtVersion,
			"browserName" to browserName,
			"browserVersion" to browserVersion,
			"deviceBrand" to deviceBrand,
			"deviceModel" to deviceModel,
			"deviceType" to deviceType,
			"ua" to ua,
			"uniRuntimeVersion" to uniRuntimeVersion,
			"uniRuntimeVersionCode" to uniRuntimeVersionCode,
			"uniCompilerVersion" to uniCompilerVersion,
			"uniCompilerVersionCode" to uniCompilerVersionCode
		)
		this._hasBaseSystemInfo = true
		return this._baseSystemInfo
	}
	
	/**
	 * 获取客户端信息。
	 */
	internal fun _getSystemInfo(): UTSJSONObject {
		// Later sources win in assign, so base system info overrides custom info. For example,
		// custom {appId: "x"} yields the real appId. The fresh first argument keeps the cached
		// object unmodified.
		return UTSJSONObject.assign(
			UTSJSONObject(),
			customClientInfo,
			this._getBaseSystemInfo()
		)
	}

	/**
	 * 获取本地存储的 uniIdToken。
	 */
	private fun _getUniIdToken(): String {
		// A missing token becomes "", and _getCallFunctionOptions then leaves uniIdToken out.
		val token = getStorageSync(UNI_ID_TOKEN_KEY)
		if (token == null) {
			return ""
		} else {
			return token as String
		}
	}

	/**
	 * 判断调试服务是否开启。
	 */
	private fun _isServerOk(server: String, servePort: Number): UTSPromise<Boolean> {
		return UTSPromise<Boolean>(isServerOkRequest(server, servePort))
	}

	/**
	 * 判断调试服务是否可访问，并根据结果决定是否返回调试服务信息。
	 */
	private fun _pingLocalServer(): UTSPromise<UniCloudLocalServerInfo> {
		// Port 0 marks "no server found". Outside dev mode, or with an empty address list, the
		// probe resolves at once to that dummy.
		val dummyServer = UniCloudLocalServerInfo("", 0)
		if (!isDev()) {
			return UTSPromise.resolve(dummyServer)
		}
		if (numberEquals(debuggerInfo.address.length, 0)) {
			return UTSPromise.resolve(dummyServer)
		}

		// The addresses are probed one after another in list order. Once a step yields a nonzero
		// port, every later step passes it through without pinging, so the first reachable address
		// wins. With [A, B], B is pinged only if A's step still gives port 0.
		var pingLocalServerPromise = UTSPromise.resolve<UniCloudLocalServerInfo>(dummyServer)
		val port = debuggerInfo.servePort
		for (idx in debuggerInfo.address.indices) {
			val server = debuggerInfo.address[idx]
			pingLocalServerPromise = pingLocalServerPromise.then(fun (result: UniCloudLocalServerInfo): UTSPromise<UniCloudLocalServerInfo> {
				if (!numberEquals(result.port, 0)) {
					return UTSPromise.resolve(result)
				}
				return _isServerOk(server, port)
					.then(pingLocalServerResult(server, port, dummyServer))
			})
		}
		return pingLocalServerPromise
	}

	/**
	 * 准备本地调试服务相关信息。
	 */
	private fun _prepareLocalServer(): UTSPromise<UniCloudConnectInfo> {
		// Outside dev mode every call connects to the cloud with no probing.
		if (!isDev()) {
			return UTSPromise.resolve(UniCloudConnectInfo("cloud"))
		}

		return this._pingLocalServer()
			.then(prepareLocalServerMapper)
	}

	/**
	 * 检查云函数存在与否。
	 */
	internal fun _checkFunction(host: String, port: Number, name: String): UTSPromise<String> {
		return UTSPromise<UTSJSONObject>(CheckFunctionRequest(host, port, name, this))
			.then(CheckFunctionResultMapper(name))
	}

	/**
	 * 确定云函数调用的连接方式。
	 */
	private fun _prepareFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudConnectInfo> {
		val name = options.name
		val connectToCloud = UniCloudConnectInfo("cloud")

		// Encrypted calls, client-key requests and functions that need client verification always
		// go to the cloud, bypassing the local debug server.
		if (isEncryptedCall(options) ||
			isGetAppClientKeyRequest(options) ||
			isNeedVerifyClient(this._provider, this._spaceId, name)) {
			return UTSPromise.resolve(connectToCloud)
		}
		return this._prepareLocalServerHub.exec()
			.then(prepareFunctionConnectInfoMapper(this, connectToCloud, name))
	}

	/**
	 * 获得云函数请求所需的参数。
	 */
	internal fun _getCallFunctionOptions(options: UniCloudCallFunctionOptions): UniCloudCallFunctionOptions {
		val name = options.name
		val data = options.data ?: UTSJSONObject()
		// The extra fields go on this new object rather than on options.data. clientInfo is set
		// after the copy, so a caller's own clientInfo is replaced, and a non-empty token replaces
		// any uniIdToken. secretType is carried over unchanged.
		val dataCopy = UTSJSONObject()

		data.toMap().forEach(setDataCopyEntry(dataCopy))

		dataCopy.set("clientInfo", this._getSystemInfo())
		val token = this._getUniIdToken()
		if (token != "") {
			dataCopy.set("uniIdToken", token)
		}

		return UniCloudCallFunctionOptions(name, dataCopy, options.secretType)
	}

	/**
	 * 确保已获取 AppClientKey。
	 */
	internal fun _ensureClientKey(forceUpdate: Boolean = false): UTSPromise<Unit> {
		// The hub calls this with no argument, so forceUpdate is false on that path.
		return wrapUTSPromise(suspend {
			this.ensureClientKey(forceUpdate)
		})
	}

	/**
	 * 判断返回的结果是否因为密钥未找到而失败。
	 */
	internal fun _isClientKeyNotFound(response: UniCloudCallFunctionResult<UTSJSONObject>): Boolean {
		val result = response.result
		// The response counts as "key not found" only when errCode is 70009 and errSubject equals
		// subject; either alone is not enough.
		return numberEquals(result["errCode"], 70009) && result["errSubject"] == subject
	}

	/**
	 * 获得校验客户端是否属于自己的请求参数。
	 */
	private fun _getVerifyClientSignOption(): UTSPromise<UTSJSONObject> {
		// Encrypting an empty object produces the sign: its "data" becomes verifyClientSign and
		// its "key" becomes encryptKeyId.
		return wrapUTSPromise(suspend w@{
			val encryptResult = await(this._secureNetworkManager.encrypt(UTSJSONObject()))
			val verifyClientSign = encryptResult["data"]
			val encryptKeyId = encryptResult["key"]
			return@w _uO(
				"verifyClientSign" to verifyClientSign,
				"encryptKeyId" to encryptKeyId
			)
		})
	}

	/**
	 * 加密数据。
	 */
	private fun _encryptData(data: UTSJSONObject): UTSPromise<UTSJSONObject> {
		return wrapUTSPromise(suspend w@{
			return@w this._secureNetworkManager.encrypt(data)
		})
	}

	/**
	 * 调用云函数。
	 */
	internal fun _callCloudFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
		return wrapUTSPromise(suspend w@{
			return@w this._client.callFunction(options)
		})
	}

	/**
	 * 调用本地云函数。
	 */
	internal fun _callLocalFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
		// When the hub reports "cloud", the call falls back to the cloud client. Any other type
		// relies on server being non-null, and null data is sent as an empty object.
		return this._prepareLocalServerHub.exec()
			.then(fun (connectInfo: UniCloudConnectInfo): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
				if (connectInfo.type == "cloud") {
					return this._callCloudFunction(options)
				}

				val host = connectInfo.server!!.host
				val port = connectInfo.server!!.port
				val name = options.name
				val data = options.data
				return UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>>(LocalCallInvoker(host, port, name, this, data ?: UTSJSONObject()))
			})
	}

	/**
	 * 构造加密需要的参数。
	 */
	internal fun _prepareEncryptionOptions(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionOptions> {
		// This mutates the options it is given. The key is ensured first because both signing and
		// encryption use the secure network manager.
		return wrapUTSPromise(suspend w@{
			val needVerifyClient = isNeedVerifyClient(this._provider, this._spaceId, options.name)
			val isEncryption = isEncryptedCall(options)
			val isRequestEncrypted = isEncryptedRequest(options)

			// 如果需要校验客户端信息或者启用加密，确保模块已经成功设置了密钥
			if (needVerifyClient || isEncryption) {
				await(this._ensureClientKeyHub.exec())
			}
			// 附加 `_uniCloudOptions` 字段
			if (needVerifyClient) {
				if (options.data == null) {
					options.data = UTSJSONObject()
				}
				// The sign is added before encryption, so when both apply it ends up inside
				// originalData and therefore inside the encrypted content.
				options.data!!.set("_uniCloudOptions", await(this._getVerifyClientSignOption()))
			}
			// 加密请求数据
			val originalData = options.data ?: UTSJSONObject()
			if (!isEncryption) {
				return@w options
			}
			val encryptResult = await(this._encryptData(originalData))
			// The data is replaced by {content, _uniCloudOptions}. content holds the ciphertext
			// only for encrypted requests and the plain original data otherwise, yet the encrypt
			// result still feeds EncryptionOptionsJson.
			options.data = UTSJSONObject()
			if (isRequestEncrypted) {
				options.data!!.set("content", encryptResult["data"] as String)
			} else {
				options.data!!.set("content", originalData)
			}
			options.data!!.set("_uniCloudOptions", EncryptionOptionsJson(options, encryptResult))

			return@w options
		})
	}

	/**
	 * 调用云函数，按需处理客户端校验与加密。
	 */
	fun callFunction(options: UniCloudCallFunctionOptions) : UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
		return wrapUTSPromise(suspend w@{
			val needVerifyClient = isNeedVerifyClient(this._provider, this._spaceId, options.name)
			val isEncryption = isEncryptedCall(options)
			val isResponseEncrypted = isEncryptedResponse(options)
			// The copy is taken before _prepareEncryptionOptions mutates options, so
			// originalOptions keeps the caller's unsigned, unencrypted top-level fields.
			val originalData: UTSJSONObject = UTSJSONObject.assign(
				UTSJSONObject(),
				options.data ?: UTSJSONObject()
			)
			val originalOptions = UniCloudCallFunctionOptions(options.name, originalData, options.secretType)
			val encryptionOptions = await(this._prepareEncryptionOptions(options))
			// This runs after encryption, so clientInfo and uniIdToken sit beside content at the
			// top level rather than inside it.
			val finalOptions = this._getCallFunctionOptions(encryptionOptions)

			return@w this._prepareFunction(finalOptions)
				.then(CallFunctionConnectInfoLambda(this, finalOptions, needVerifyClient, isEncryption, originalOptions, isResponseEncrypted))
		})
	}

	/**
	 * 上传文件至 uniCloud。
	 * 
	 * @param options 上传参数
	 */
	fun uploadFile(options: UniCloudUploadFileOptions): UTSPromise<UniCloudUploadFileResult> {
		// Like getTempFileURL and connectWebSocket, this goes straight to the provider client,
		// with no encryption, client info or local-server routing.
		return this._client.uploadFile(options)
	}

	fun getTempFileURL(options: UniCloudGetTempFileURLOptions): UTSPromise<UniCloudGetTempFileURLResult> {
		return this._client.getTempFileURL(options)
	}

	/**
	 * 引入 UniCloudObject。
	 */
	fun <T: InternalUniCloudCloudObjectCaller> importObject(objectName: String, options: UniCloudImportObjectOptions, clazz: Class<T>): T {
		// Passes this instance on, so imported objects can reach its call and encryption helpers.
		return internalImportObject(this, objectName, options, clazz)
	}

	/**
	 * 连接到远端 WebSocket。
	 */
	fun connectWebSocket(options: UniCloudConnectWebSocketOptions): SocketTask {
		return this._client.connectWebSocket(options)
	}
}
