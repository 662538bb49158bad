/*
 * Opens the system document picker for images and resolves a promise with copies of the picked
 * files in the app cache. The module-level resolve, reject and activity-result callback are shared
 * state. They are set before the picker launches and cleared when a result arrives or the launch
 * fails, so only one pick runs at a time. The result callback reads the chosen URIs through
 * readSelectedUris and copies each one through copyUriToCache. openImagePickerByJs exposes the
 * same promise as a Deferred.
 */
package uts.sdk.modules.rmbPhotoPicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toDeferred
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Deferred

/**
 * Ties the activity result to this picker; results carrying any other request code are ignored.
 */
val REQUEST_CODE: Int = 24061

/**
 * Non-null only while a pick is pending, so it doubles as the busy flag.
 */
var pickerResolve: ((UTSArray<PickerImageFile>) -> Unit)? = null

var pickerReject: ((UTSError) -> Unit)? = null

/**
 * Kept so the exact registered function can be passed to offAppActivityResult.
 */
var pickerActivityResultCallback: ((Int, Int, Intent?) -> Unit)? = null

val openImagePicker: (maxCount: Number) -> UTSPromise<UTSArray<PickerImageFile>> = fun(maxCount): UTSPromise<UTSArray<PickerImageFile>> {
    return UTSPromise(fun(resolve, reject){
        // A second call while a pick is pending is rejected at once, so the first call's callbacks
        // are never overwritten.
        if (pickerResolve != null) {
            reject(UTSError("图片选择器正在使用中"))
            return
        }
        val activity = UTSAndroid.getUniActivity()!!
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("image/*")
        // The intent carries no count limit; the cap is applied later when the URIs are read.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        pickerResolve = resolve
        pickerReject = reject
        pickerActivityResultCallback = resultCallback@{ requestCode: Int, resultCode: Int, data: Intent? -> 
            if (requestCode != REQUEST_CODE) {
                return@resultCallback
            }
            // The callback unregisters itself first, so a later activity result cannot run it
            // again.
            pickerActivityResultCallback?.let{ callback ->
                UTSAndroid.offAppActivityResult(callback)
            }
            pickerActivityResultCallback = null
            // State is cleared before the copy starts, so a failed copy still leaves the picker
            // free for the next call.
            val currentResolve = pickerResolve
            val currentReject = pickerReject
            pickerResolve = null
            pickerReject = null
            if (currentResolve == null || currentReject == null) {
                return@resultCallback
            }
            if (resultCode != Activity.RESULT_OK || data == null) {
                currentReject(UTSError("用户取消图片选择"))
                return@resultCallback
            }
            try {
                // A maxCount of zero or below is treated as 1. toInt truncates, so 3.7 becomes 3.
                val selectedUris = readSelectedUris(data, if (maxCount.toInt() > 0) maxCount.toInt() else 1)
                if (numberEquals(selectedUris.length, 0)) {
                    throw UTSError("未获取到所选图片")
                }
                val result = UTSArray<PickerImageFile>()
                for(index in 0 until selectedUris.length.toInt()){
                    val source = selectedUris[index]
                    // The index keeps names distinct when several files are copied within the same
                    // millisecond.
                    result.push(copyUriToCache(source, index))
                }
                currentResolve(result)
            }
             catch (error: Throwable) {
                currentReject(UTSError(error.message ?: "读取所选图片失败"))
            }
        }
        // The callback is registered before the launch so that the result cannot arrive
        // unobserved.
        UTSAndroid.onAppActivityResult(pickerActivityResultCallback!!)
        try {
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
         catch (error: Throwable) {
            // If the launch fails, registration and state are undone so that later calls are not
            // blocked.
            pickerActivityResultCallback?.let{ callback ->
                UTSAndroid.offAppActivityResult(callback)
            }
            pickerActivityResultCallback = null
            pickerResolve = null
            pickerReject = null
            reject(UTSError(error.message ?: "无法打开图片选择器"))
        }
    })
}

fun copyUriToCache(uri: Uri, index: Int): PickerImageFile {
    val activity = UTSAndroid.getUniActivity()!!
    val resolver = activity.getContentResolver()
    val mimeType = resolver.getType(uri) ?: "image/jpeg"
    // The suffix is the MIME subtype with "jpeg" replaced by "jpg": "image/jpeg" gives "jpg" and
    // "image/png" gives "png".
    val suffix = mimeType.substring(mimeType.lastIndexOf("/") + 1).replace("jpeg", "jpg")
    val cacheDirectory = File(activity.getCacheDir(), "rmb-photo-picker")
    if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
        throw UTSError("无法创建图片缓存目录")
    }
    val fileName = "oppo-picker-" + Date.now().toString(10) + "-" + index + "." + suffix
    val target = File(cacheDirectory, fileName)
    val input = resolver.openInputStream(uri)
        ?: throw UTSError("无法读取所选图片")
    // Both streams are closed by use, even when the read or the write throws.
    input.use { source: InputStream ->
        FileOutputStream(target).use{ output ->
            val buffer = ByteArray(8 * 1024)
            var bytesRead: Int
            while ((source.read(buffer).also { bytesRead = it }) > 0) {
                output.write(buffer, 0, bytesRead)
            }
            output.flush()
        }
    }
    // The size is read after the streams close, so it reflects the complete copy.
    return PickerImageFile(
        path = "file://" + target.getAbsolutePath(),
        name = fileName,
        size = target.length().toDouble(),
        type = mimeType
    )
}

/**
 * Collects the picked URIs from clip data, capped at maxCount. Items with a null URI are skipped,
 * so the result can be shorter than the cap.
 */
fun readSelectedUris(data: Intent, maxCount: Int): UTSArray<Uri> {
    val result = UTSArray<Uri>()
    val clipData = data.getClipData()
    if (clipData != null) {
        val count = kotlin.math.min(clipData.getItemCount(), maxCount)
        for(index in 0 until count){
            clipData.getItemAt(index).getUri()?.let{ uri ->
                result.push(uri)
            }
        }
    }
    // Single selections arrive through getData() instead of the clip data
    if (numberEquals(result.length, 0) && data.getData() != null) {
        // If neither source has a URI, the result is empty, and the picker callback rejects it.
        result.push(data.getData()!!)
    }
    return result
}

/**
 * Suspending wrapper that returns the picker promise as a Deferred.
 */
suspend fun openImagePickerByJs(maxCount: Number): Deferred<UTSArray<PickerImageFile>> {
    return openImagePicker(maxCount).toDeferred()
}
