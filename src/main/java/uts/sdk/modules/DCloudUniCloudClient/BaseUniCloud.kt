/*
 * Defines the contract every provider client meets: a mutable init config, plus calling functions,
 * uploading files, getting temporary URLs and opening WebSockets. It also supplies a client for
 * when no service space is linked. The first three operations return promises, while
 * connectWebSocket returns a SocketTask directly. DummyUniCloud turns every call into the same
 * SYSTEM_ERROR. The promise calls reject with it, but connectWebSocket throws it synchronously, so
 * callers must catch there rather than wait for a rejection.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import uts.sdk.modules.DCloudUniWebsocket.SocketTask

/**
 * 各云服务商客户端的基类。
 */
abstract class BaseUniCloud {
    abstract var config: UniCloudInitOptions
    abstract fun callFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>>
    abstract fun uploadFile(options: UniCloudUploadFileOptions): UTSPromise<UniCloudUploadFileResult>
    abstract fun getTempFileURL(options: UniCloudGetTempFileURLOptions): UTSPromise<UniCloudGetTempFileURLResult>
    abstract fun connectWebSocket(options: UniCloudConnectWebSocketOptions): SocketTask
}

/**
 * 未关联服务空间时的客户端：所有调用均失败。
 */
class DummyUniCloud(options: UniCloudInitOptions) : BaseUniCloud() {
    override var config: UniCloudInitOptions = options

    /**
     * Builds a fresh error on each call; with no options passed, requestId and detail stay null.
     */
    private fun notBound(): UniCloudError {
        return createUniCloudError("尚未关联uniCloud服务空间，请关联后再尝试调用uniCloud相关接口", ERROR_CODE["SYSTEM_ERROR"] as String)
    }

    override fun callFunction(options: UniCloudCallFunctionOptions): UTSPromise<UniCloudCallFunctionResult<UTSJSONObject>> {
        return UTSPromise.reject(notBound())
    }

    override fun uploadFile(options: UniCloudUploadFileOptions): UTSPromise<UniCloudUploadFileResult> {
        return UTSPromise.reject(notBound())
    }

    override fun getTempFileURL(options: UniCloudGetTempFileURLOptions): UTSPromise<UniCloudGetTempFileURLResult> {
        return UTSPromise.reject(notBound())
    }

    override fun connectWebSocket(options: UniCloudConnectWebSocketOptions): SocketTask {
        throw notBound()
    }
}
