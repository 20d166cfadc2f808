/*
 * Declares the option and result objects passed into and out of the client's calls. These cover
 * init, cloud functions, file upload and temporary URLs, WebSockets, cloud-object import, and
 * client-database stages and results. Each is a UTSObject with open var fields, so values can be
 * changed after construction. Fields marked @JsonNotNull are declared non-null; nullable fields
 * default to null, meaning unset. Every database result carries an optional requestId beside its
 * data.
 */
package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * 初始化参数
 */
open class UniCloudInitOptions (
    @JsonNotNull
    open var provider: String,
    /**
     * 保留参数，调用方均传 null
     */
    open var reserved: Any? = null,
    @JsonNotNull
    open var spaceId: String,
    open var clientSecret: String? = null,
    open var endpoint: String? = null,
    open var spaceAppId: String? = null,
    open var accessKey: String? = null,
    open var secretKey: String? = null,
    open var wsEndpoint: String? = null
) : UTSObject()

/**
 * 云函数调用参数
 */
open class UniCloudCallFunctionOptions (
    @JsonNotNull
    open var name: String,
    open var data: UTSJSONObject? = null,
    /**
     * 加密类型：request、response、both
     */
    open var secretType: String? = null
) : UTSObject()

/**
 * 云函数调用结果
 */
open class UniCloudCallFunctionResult<T> (
    @JsonNotNull
    open var result: T,
    open var requestId: String? = null
) : UTSObject()

/**
 * 本地调试服务信息
 */
open class UniCloudLocalServerInfo (
    @JsonNotNull
    open var host: String,
    @JsonNotNull
    open var port: Number
) : UTSObject()

/**
 * 云函数连接方式：local 或 cloud
 */
open class UniCloudConnectInfo (
    @JsonNotNull
    open var type: String,
    open var server: UniCloudLocalServerInfo? = null
) : UTSObject()

/**
 * 本地调试服务的地址列表与端口
 */
open class UniCloudDebuggerInfo (
    @JsonNotNull
    open var address: UTSArray<String>,
    @JsonNotNull
    open var servePort: Number
) : UTSObject()

/**
 * 上传进度
 */
open class UniCloudUploadProgress (
    @JsonNotNull
    open var loaded: Number,
    @JsonNotNull
    open var total: Number
) : UTSObject()

/**
 * 上传文件参数
 */
open class UniCloudUploadFileOptions (
    @JsonNotNull
    open var filePath: String,
    @JsonNotNull
    open var cloudPath: String,
    open var cloudPathAsRealPath: Boolean? = null,
    open var onUploadProgress: ((res: UniCloudUploadProgress) -> Any)? = null
) : UTSObject()

/**
 * 上传文件结果
 */
open class UniCloudUploadFileResult (
    @JsonNotNull
    open var filePath: String,
    @JsonNotNull
    open var fileID: String,
    open var fileUrl: String? = null
) : UTSObject()

/**
 * 上传文件到oss options，带表单中文件字段的名称
 */
open class UploadToOssOptions (
    url: String,
    formData: UTSJSONObject,
    @JsonNotNull
    open var name: String,
    filePath: String,
    onUploadProgress: ((res: UniCloudUploadProgress) -> Any)? = null
) : UploadToOssOptions1(url, formData, filePath, onUploadProgress)

/**
 * 获取临时文件链接参数
 */
open class UniCloudGetTempFileURLOptions (
    @JsonNotNull
    open var fileList: UTSArray<String>
) : UTSObject()

/**
 * Pairs a fileID with a temporary link to that file.
 */
open class UniCloudGetTempFileURLResultItem (
    @JsonNotNull
    open var fileID: String,
    @JsonNotNull
    open var tempFileURL: String
) : UTSObject()

/**
 * Wraps the returned entries, mirroring fileList in UniCloudGetTempFileURLOptions.
 */
open class UniCloudGetTempFileURLResult (
    @JsonNotNull
    open var fileList: UTSArray<UniCloudGetTempFileURLResultItem>
) : UTSObject()

/**
 * 连接云函数 WebSocket 参数
 */
open class UniCloudConnectWebSocketOptions (
    @JsonNotNull
    open var name: String,
    open var query: UTSJSONObject? = null
) : UTSObject()

/**
 * Controls the loading indicator for cloud-object calls. In CloudObjectTest the default shows
 * 加载中..., and customUI on the import options suppresses it entirely.
 */
open class UniCloudImportObjectLoadingOptions (
    open var title: String? = null,
    open var mask: Boolean? = null
) : UTSObject()

/**
 * type picks toast or modal display for a failed call. With a modal, retry adds a retry button: in
 * CloudObjectTest, a confirmed retry reruns the flaky call and it succeeds on attempt 2.
 */
open class UniCloudImportObjectErrorOptions (
    /**
     * modal 或 toast
     */
    open var type: String? = null,
    open var retry: Boolean? = null
) : UTSObject()

/**
 * 云对象引入参数
 */
open class UniCloudImportObjectOptions (
    open var customUI: Boolean? = null,
    open var loadingOptions: UniCloudImportObjectLoadingOptions? = null,
    open var errorOptions: UniCloudImportObjectErrorOptions? = null,
    /**
     * 方法名（或 "*"）到加密类型
     */
    open var secretMethods: UTSJSONObject? = null
) : UTSObject()

/**
 * 数据库命令链的一节
 */
open class Stage (
    @JsonNotNull
    open var `$method`: String,
    open var `$param`: UTSArray<Any>? = null
) : UTSObject()

/**
 * count is filled when the get stage passes getCount true, as DatabaseTest checks.
 */
open class UniCloudDBGetResult (
    @JsonNotNull
    open var data: UTSArray<UTSJSONObject>,
    open var count: Number? = null,
    open var requestId: String? = null
) : UTSObject()

/**
 * Result of a count stage; total is the number of matching records, for example 3 after one add
 * and a batch of two in DatabaseTest.
 */
open class UniCloudDBCountResult (
    @JsonNotNull
    open var total: Number,
    open var requestId: String? = null
) : UTSObject()

/**
 * id of the inserted record; DatabaseTest finds it again as the record's _id.
 */
open class UniCloudDBAddResult (
    @JsonNotNull
    open var id: String,
    open var requestId: String? = null
) : UTSObject()

/**
 * ids holds the new record ids and inserted holds how many were written, which is 2 for the
 * two-record batch in DatabaseTest.
 */
open class UniCloudDBBatchAddResult (
    @JsonNotNull
    open var ids: UTSArray<String>,
    @JsonNotNull
    open var inserted: Number,
    open var requestId: String? = null
) : UTSObject()

/**
 * updated is the number of records changed by the update stage.
 */
open class UniCloudDBUpdateResult (
    @JsonNotNull
    open var updated: Number,
    open var requestId: String? = null
) : UTSObject()

/**
 * deleted is the number of records removed by the remove stage.
 */
open class UniCloudDBRemoveResult (
    @JsonNotNull
    open var deleted: Number,
    open var requestId: String? = null
) : UTSObject()

/**
 * One answer per command of a multi-send. errCode is Any because it can be the number 0 with data
 * on success, or a string such as INVALID_STAGE with no data.
 */
open class UniCloudDBMultiSendResultItem (
    @JsonNotNull
    open var errCode: Any,
    @JsonNotNull
    open var errMsg: String,
    open var data: UTSArray<UTSJSONObject>? = null
) : UTSObject()

/**
 * dataList answers the commands in the order they were sent, which aMultiSendAnswersEachCommand
 * relies on.
 */
open class UniCloudDBMultiSendResult (
    @JsonNotNull
    open var dataList: UTSArray<UniCloudDBMultiSendResultItem>,
    open var requestId: String? = null
) : UTSObject()
