package uts.sdk.modules.uniChangeIcon

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 图标切换结果
 */
open class ChangeIconResult(
    @JsonNotNull
    var isSuccess: Boolean,
    @JsonNotNull
    var message: String,
) : UTSObject()
