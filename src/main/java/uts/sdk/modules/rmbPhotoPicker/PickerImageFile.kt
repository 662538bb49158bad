package uts.sdk.modules.rmbPhotoPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 图片选择回传参数
 */
open class PickerImageFile(
    @JsonNotNull
    var path: String,
    @JsonNotNull
    var name: String,
    @JsonNotNull
    var size: Number,
    @JsonNotNull
    var type: String,
) : UTSObject()
