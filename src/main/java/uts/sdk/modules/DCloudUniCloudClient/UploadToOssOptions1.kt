package uts.sdk.modules.DCloudUniCloudClient

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * 上传文件到oss options1
 */
open class UploadToOssOptions1 (

    /**
     * 表单提交地址
     */
    @JsonNotNull
    open var url: String,

    /**
     * FormData参数
     */
    @JsonNotNull
    open var formData: UTSJSONObject,

    /**
     * 本地文件路径
     */
    @JsonNotNull
    open var filePath: String,

    /**
     * 回调函数
     */
    open var onUploadProgress: ((res: UniCloudUploadProgress) -> Any)? = null

) : UTSObject()
