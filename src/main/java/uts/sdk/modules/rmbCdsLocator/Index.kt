/*
 * Downloads, verifies and installs a separate locator APK, then launches that app's activity with
 * an operation method and payload and turns its activity result into a LocatorResult. Each flow is
 * a promise that resolves exactly once through a local finish guard. That guard clears the
 * timeout, unregisters the activity-result and activity-destroy listeners and resets the
 * module-level busy flag (installing or pending). invokeLocator checks the installed version
 * first. If the locator is missing or too old, it shows a non-cancelable prompt whose positive
 * button runs beginLocatorInstall and then retries the launch. The ByJs functions convert JSON
 * request objects into native requests and return the promises as Deferred values.
 */
package uts.sdk.modules.rmbCdsLocator

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toDeferred

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Deferred

import org.json.JSONObject

/**
 * Set from the moment beginLocatorInstall claims its listeners until its finish runs. While it is
 * true, a second install and any invokeLocator call are refused with BUSY.
 */
var installing = false;

/**
 * Each install takes two consecutive request codes from here, for example 27000 and 27001, then
 * 27002 and 27003. The validation cap of 29996 keeps the last pair (29996, 29997) below 30000,
 * where invokeLocator's codes start.
 */
var nextInstallCode = 27000;

/**
 * Never rejects: invalid input, timeouts and failures all resolve with a LocatorResult whose code
 * names the outcome.
 */
val beginLocatorInstall = fun(request: LocatorInstallRequest): UTSPromise<LocatorResult> {
    return UTSPromise<LocatorResult>(fun(resolve, _reject){
        val activity = UTSAndroid.getUniActivity()
        if (activity == null || installing) {
            resolve(LocatorResult(false, "当前无法开始安装，请稍后重试", if (activity == null) "NO_ACTIVITY" else "BUSY"))
            return
        }
        // Requires an HTTPS URL, a non-empty package name, a positive minimum version and a
        // timeout from 1 second to 10 minutes. The request-code check leaves room for the pair
        // this install claims.
        if (!request.url.startsWith("https://") || request.packageName.isEmpty() || request.minVersionCode <= 0 || request.timeoutMs < 1000 || request.timeoutMs > 600000 || nextInstallCode > 29996) {
            resolve(LocatorResult(false, "定位组件安装配置无效", "INVALID_ARGUMENT"))
            return
        }
        // Two request codes per install: this one for the unknown-sources settings page, the next one for the system installer
        val installRequestCode = nextInstallCode
        nextInstallCode += 2
        // The APK sits in a fixed cache subfolder and is named after the installer request code,
        // so each attempt writes its own file. finish deletes it on every outcome.
        val apkDir = File(activity.getCacheDir(), "rmb-cds-installer")
        val apkFile = File(apkDir, "locator-${installRequestCode + 1}.apk")
        // done makes finish idempotent and tells the download thread and delayed callbacks to
        // stop. resultHandler and destroyed keep the registered handler instances so finish can
        // unregister exactly those.
        var done = false
        var timer: Number = 0
        var resultHandler: ((Int, Int, Intent?) -> Unit)? = null
        var destroyed: (() -> Unit)? = null
        installing = true
        // Single exit point: the first call wins, and later timeouts, destroy events or activity
        // results are ignored. It releases everything claimed at start before resolving.
        fun finish(success: Boolean, code: String, message: String) {
            if (done) {
                return
            }
            done = true
            clearTimeout(timer)
            resultHandler?.let(fun(handler: (Int, Int, Intent?) -> Unit){
                UTSAndroid.offAppActivityResult(handler)
            })
            destroyed?.let(fun(handler: () -> Unit){
                UTSAndroid.offAppActivityDestroy(handler)
            })
            installing = false
            apkFile.delete()
            resolve(LocatorResult(success, message, code))
        }
        fun launchInstaller() {
            // Blocking network and file I/O run on a plain background thread. Package checks, the
            // installer launch and every finish call are posted back to the UI thread.
            Thread(fun(){
                var connection: HttpURLConnection? = null
                var downloaded = false
                try {
                    if (!apkDir.exists() && !apkDir.mkdirs()) {
                        throw UTSError("CACHE_FAILED")
                    }
                    var currentUrl = URL(request.url)
                    var redirects = 0
                    var status = 0
                    // Redirects are followed by hand so that every hop stays on HTTPS
                    while(redirects <= 5){
                        // Also stops before each hop if the flow has already finished, for example
                        // by timeout.
                        if (currentUrl.getProtocol() != "https" || done) {
                            throw UTSError("DOWNLOAD_ABORTED")
                        }
                        connection = currentUrl.openConnection() as HttpURLConnection
                        connection.setConnectTimeout(15000)
                        connection.setReadTimeout(30000)
                        connection.setInstanceFollowRedirects(false)
                        connection.setUseCaches(false)
                        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                        connection.setRequestProperty("Pragma", "no-cache")
                        status = connection.getResponseCode()
                        // At most five redirects are followed; a sixth, or one without a Location
                        // header, fails. A relative Location is resolved against the current URL,
                        // and the next loop pass rejects a target that left HTTPS.
                        if (status in setOf(HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER, 307, 308)) {
                            val location = connection.getHeaderField("Location")
                            if (location == null || redirects == 5) {
                                throw UTSError("INVALID_REDIRECT")
                            }
                            currentUrl = URL(currentUrl, location)
                            connection.disconnect()
                            redirects++
                            continue
                        }
                        break
                    }
                    // After the loop, connection is the last non-redirect response, which is why
                    // the non-null assertion below holds.
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw UTSError("DOWNLOAD_FAILED")
                    }
                    var total: Number = 0
                    // Streams the body into the cache file in 8 KB chunks. It aborts if the flow
                    // finishes meanwhile or the running total passes 104857600 bytes.
                    connection!!.getInputStream().use(fun(input){
                        FileOutputStream(apkFile).use(fun(output){
                            val buffer = ByteArray(8192)
                            var read = input.read(buffer)
                            while(read > 0){
                                total += read
                                if (done || total > 104857600) {
                                    throw UTSError("DOWNLOAD_ABORTED")
                                }
                                output.write(buffer, 0, read)
                                read = input.read(buffer)
                            }
                            output.flush()
                        })
                    })
                    // If finish already ran while the download was in progress (for example on
                    // timeout), the file is only removed.
                    activity.runOnUiThread(fun(){
                        if (done) {
                            apkFile.delete()
                            return
                        }
                        try {
                            // Reads the archive's manifest without installing it. A null result
                            // means the file could not be parsed as an APK and is reported as a
                            // package mismatch.
                            val packageInfo: PackageInfo? = activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), 0)
                            if (packageInfo == null || packageInfo.packageName != request.packageName) {
                                finish(false, "APK_PACKAGE_MISMATCH", "下载包与指定定位组件不符，已停止安装")
                                return
                            }
                            // On API 28 and later the long version code is read; older versions
                            // use the int field. Both are converted to Double to compare with
                            // minVersionCode.
                            val downloadedVersion: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                packageInfo.getLongVersionCode().toDouble()
                            } else {
                                packageInfo.versionCode.toDouble()
                            }
                            if (downloadedVersion < request.minVersionCode) {
                                finish(false, "APK_VERSION_MISMATCH", "下载的定位组件版本过旧，请联系平台更新")
                                return
                            }
                            // getUriForFile throws if no FileProvider with this authority covers
                            // the cache file, and the catch turns that into INSTALL_LAUNCH_FAILED.
                            val apkUri = FileProvider.getUriForFile(activity, "${activity.getPackageName()}.rmb.cds.locator.fileprovider", apkFile)
                            // The read grant lets the system installer open the content URI.
                            // EXTRA_RETURN_RESULT asks it to report back through the second
                            // request code.
                            val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(apkUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true)
                            activity.startActivityForResult(installIntent, installRequestCode + 1)
                        } catch (e: Throwable) {
                            finish(false, "INSTALL_LAUNCH_FAILED", "无法打开系统安装页，请稍后重试")
                        }
                    })
                    // Reached only after the whole body is written and the UI step has been
                    // posted. Any exception before this leaves it false.
                    downloaded = true
                } catch (e: Throwable) {
                } finally{
                    // A failed download reports DOWNLOAD_FAILED on the UI thread; this does
                    // nothing if finish already ran. A finished flow also removes any partial
                    // file.
                    connection?.disconnect()
                    if (!downloaded) {
                        activity.runOnUiThread(fun(){
                            finish(false, "DOWNLOAD_FAILED", "定位组件下载失败，请检查网络后重试")
                        })
                    }
                    if (done) {
                        apkFile.delete()
                    }
                }
            }).start()
        }
        // Handles both codes of this install and ignores results for any other request code.
        resultHandler = fun(requestCode, _resultCode, _data){
            if (requestCode == installRequestCode) {
                // The settings page's result code is not used. Whether the grant was given is read
                // back from PackageManager on Android 8 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                    finish(false, "INSTALL_PERMISSION_DENIED", "未允许司机端安装定位组件，可稍后重试")
                } else {
                    launchInstaller()
                }
            } else if (requestCode == installRequestCode + 1) {
                // The installer's result code is also ignored. After 500 ms the package is looked
                // up, so success means it is present at the required version. A missing package or
                // any lookup error maps to INSTALL_CANCELLED.
                setTimeout(fun(){
                    if (done) {
                        return
                    }
                    try {
                        val packageInfo = activity.getPackageManager().getPackageInfo(request.packageName, 0)
                        val installedVersion: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode.toDouble()
                        } else {
                            packageInfo.versionCode.toDouble()
                        }
                        if (installedVersion >= request.minVersionCode) {
                            finish(true, "INSTALLED", "定位组件已安装，继续打卡")
                        } else {
                            finish(false, "INSTALL_VERSION_MISMATCH", "定位组件版本未更新，请重新安装")
                        }
                    } catch (e: Throwable) {
                        finish(false, "INSTALL_CANCELLED", "未完成定位组件安装，可稍后重试")
                    }
                }, 500)
            }
        }
        // Destruction of the host activity ends the flow, because no result for this install can
        // arrive afterwards.
        destroyed = fun(){
            finish(false, "INSTALL_INTERRUPTED", "安装流程已中断，请重新检查安装状态")
        }
        try {
            // The listeners and the timeout are set before any activity starts, so an early result
            // or destroy is not missed. timeoutMs bounds the whole flow: settings page, download
            // and installer.
            UTSAndroid.onAppActivityResult(resultHandler)
            UTSAndroid.onAppActivityDestroy(destroyed)
            timer = setTimeout(fun(){
                finish(false, "INSTALL_TIMEOUT", "安装等待超时，请完成系统安装后重新打卡")
            }, request.timeoutMs)
            // On Android 8 and later without the unknown-sources grant, the user first goes to
            // this app's settings page, and the result handler continues with the download.
            // Otherwise the download starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                val permissionIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.getPackageName()}"))
                activity.startActivityForResult(permissionIntent, installRequestCode)
            } else {
                launchInstaller()
            }
        } catch (e: Throwable) {
            finish(false, "INSTALL_PERMISSION_FAILED", "无法打开安装授权，请在系统设置中允许司机端安装应用")
        }
    })
}

/**
 * Refuses while an invokeLocator call is pending; beginLocatorInstall then applies its own checks,
 * including the installing flag.
 */
val installLocatorApp = fun(request: LocatorInstallRequest): UTSPromise<LocatorResult> {
    if (pending) {
        return UTSPromise.resolve(failure("BUSY", "当前定位操作尚未完成"))
    }
    return beginLocatorInstall(request)
}

/**
 * Synchronous lookup used from JS and by invokeLocator. A missing package is a normal result
 * (installed false, version 0). A missing activity or any other lookup failure throws UTSError
 * with a code before the colon.
 */
val getLocatorAppInfo = fun(packageName: String): LocatorAppInfo {
    val activity = UTSAndroid.getUniActivity() ?: throw UTSError("NO_ACTIVITY: 当前没有可用的 Activity")
    try {
        val packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0)
        val versionCode: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.getLongVersionCode().toDouble()
        } else {
            packageInfo.versionCode.toDouble()
        }
        // versionName can be null, so it falls back to an empty string.
        return LocatorAppInfo(true, packageInfo.versionName ?: "", versionCode)
    } catch (e: Throwable) {
        if (e is PackageManager.NameNotFoundException) {
            return LocatorAppInfo(false, "", 0)
        }
        throw UTSError("PACKAGE_QUERY_FAILED: 无法查询定位 App 版本")
    }
}

/**
 * Opens an HTTPS link in whichever app handles ACTION_VIEW. Success only means the page opened,
 * not that anything was installed.
 */
val openLocatorDownload = fun(url: String): UTSPromise<LocatorResult> {
    return UTSPromise<LocatorResult>(fun(resolve, _reject){
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            resolve(failure("NO_ACTIVITY", "当前没有可用的 Activity"))
            return
        }
        val uri = Uri.parse(url)
        if (uri.getScheme() != "https" || uri.getHost() == null) {
            resolve(failure("INVALID_ARGUMENT", "下载地址必须为 HTTPS"))
            return
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            resolve(LocatorResult(true, "下载页面已打开，请完成安装后重新检查版本", "DOWNLOAD_PAGE_OPENED"))
        } catch (e: Throwable) {
            resolve(failure("DOWNLOAD_PAGE_FAILED", "无法打开定位 App 下载地址"))
        }
    })
}

/**
 * Extra keys shared with the locator app: method, payload and package name go out with the launch
 * intent, and success, message and code are read from its result.
 */
val EXTRA_METHOD = "extra_operation_method"

val EXTRA_PAYLOAD = "extra_operation_payload"

val EXTRA_PACKAGE_NAME = "packageName"

val EXTRA_SUCCESS = "extra_operation_success"

val EXTRA_MESSAGE = "extra_operation_message"

val EXTRA_CODE = "extra_operation_code"

/**
 * True while an invokeLocator call is in flight, including its prompt and any install started from
 * it. It blocks new invocations and installLocatorApp alike.
 */
var pending = false

/**
 * Takes the code first, while LocatorResult takes the message before the code.
 */
fun failure(code: String, message: String): LocatorResult {
    return LocatorResult(false, message, code)
}

/**
 * Each invocation takes the next code upward from 30000, above the install range. Codes are never
 * reused, and the highest one handed out is 65534.
 */
var nextRequestCode = 30000

val invokeLocator = fun(request: LocatorNativeRequest): UTSPromise<LocatorResult> {
    return UTSPromise<LocatorResult>(fun(resolve, _reject){
        if (pending || isLocatorInstalling()) {
            resolve(failure("BUSY", "当前定位操作尚未完成"))
            return
        }
        // Only the six listed methods pass. The payload must be non-empty because it may be parsed
        // as JSON below, and the timeout has the same 1 s to 10 min range as installs.
        if (!_uA("auth", "start", "send", "stop", "pause", "restart").includes(request.method) || request.payload.isEmpty() || request.locatorPackageName.isEmpty() || request.minVersionCode <= 0 || request.timeoutMs < 1000 || request.timeoutMs > 600000) {
            resolve(failure("INVALID_ARGUMENT", "定位方法、配置或超时参数无效"))
            return
        }
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            resolve(failure("NO_ACTIVITY", "当前没有可用的 Activity"))
            return
        }
        val requestCode = nextRequestCode
        if (requestCode > 65534) {
            resolve(failure("REQUEST_CODE_EXHAUSTED", "请重启司机 App 后再操作"))
            return
        }
        nextRequestCode = requestCode + 1
        var done = false
        var timer: Number = 0
        var resultHandler: ((Int, Int, Intent?) -> Unit)? = null
        var destroyed: (() -> Unit)? = null
        // Holds the open install prompt so finish can dismiss it from any path.
        var dialog: AlertDialog? = null
        pending = true
        // Same first-call-wins exit as the install flow, with the prompt dismissed as well.
        fun finish(result: LocatorResult) {
            if (done) {
                return
            }
            done = true
            clearTimeout(timer)
            dialog?.dismiss()
            dialog = null
            resultHandler?.let(fun(handler: (Int, Int, Intent?) -> Unit){
                UTSAndroid.offAppActivityResult(handler)
            })
            destroyed?.let(fun(handler: () -> Unit){
                UTSAndroid.offAppActivityDestroy(handler)
            })
            pending = false
            resolve(result)
        }
        // Declared before assignment so the install callback inside the prompt can call it once
        // the install succeeds.
        lateinit var launch: () -> Unit;
        launch = fun(){
            if (done) {
                return
            }
            // Cancels the prompt timeout, if any, before the operation timeout is armed below.
            clearTimeout(timer)
            try {
                // The version is checked again on every launch, including the one that follows an
                // install.
                val appInfo = getLocatorAppInfo(request.locatorPackageName)
                if (!appInfo.installed || appInfo.versionCode < request.minVersionCode) {
                    finish(failure("INSTALL_VERSION_MISMATCH", "定位组件尚未安装或版本未达要求，请重新操作"))
                    return
                }
                // A result counts as a business result only if it carries EXTRA_SUCCESS. A missing
                // message falls back to generic text, and the code may stay null. Without
                // EXTRA_SUCCESS, RESULT_CANCELED maps to CANCELLED and any other result code to
                // INVALID_RESULT.
                resultHandler = fun(resultRequestCode, resultCode, data){
                    if (resultRequestCode == requestCode) {
                        if (data != null && data.hasExtra(EXTRA_SUCCESS)) {
                            try {
                                val success = data.getBooleanExtra(EXTRA_SUCCESS, false)
                                val code = data.getStringExtra(EXTRA_CODE)
                                val message = data.getStringExtra(EXTRA_MESSAGE)
                                    ?: if (success) "定位操作成功" else "定位操作失败"
                                finish(LocatorResult(success, message, code))
                            } catch (e: Throwable) {
                                finish(failure("INVALID_RESULT", "定位 App 回传格式无效"))
                            }
                        } else {
                            finish(failure(if (resultCode == Activity.RESULT_CANCELED) "CANCELLED" else "INVALID_RESULT", "定位 App 未回传业务结果，请核实执行状态"))
                        }
                    }
                }
                // Registered before the activity starts so a fast result cannot be missed.
                UTSAndroid.onAppActivityResult(resultHandler)
                // On timeout the call resolves without knowing whether the locator app acted, as
                // the message says.
                timer = setTimeout(fun(){
                    finish(failure("OPERATION_TIMEOUT", "等待定位 App 回传超时，执行结果未知，请核实后再操作"))
                }, request.timeoutMs)
                // Targets the explicit MainActivity inside the locator package. If that activity
                // is absent or cannot be started from outside, startActivityForResult throws and
                // the call ends in LAUNCH_FAILED.
                val intent = Intent().setClassName(request.locatorPackageName, "${request.locatorPackageName}.MainActivity").putExtra(EXTRA_METHOD, request.method).putExtra(EXTRA_PAYLOAD, request.payload).putExtra(EXTRA_PACKAGE_NAME, activity.getPackageName())
                activity.startActivityForResult(intent, requestCode)
            } catch (e: Throwable) {
                finish(failure("LAUNCH_FAILED", "无法唤起示例货运定位 App，请检查安装版本及导出入口"))
            }
        }
        destroyed = fun(){
            finish(failure("ACTIVITY_DESTROYED", "司机 App 页面已销毁，定位操作结果未知"))
        }
        try {
            // Registered first so that every path below, the prompt included, ends if the host
            // activity is destroyed.
            UTSAndroid.onAppActivityDestroy(destroyed)
            val currentInfo = getLocatorAppInfo(request.locatorPackageName)
            // Fast path: an installed, recent enough locator is launched at once, without parsing
            // the payload.
            if (currentInfo.installed && currentInfo.versionCode >= request.minVersionCode) {
                launch()
                return
            }
            // Only "auth" carries the install config at the top level; other methods nest it under "authConfig"
            val payloadObject = JSONObject(request.payload)
            val authObject = if (request.method == "auth") payloadObject else payloadObject.optJSONObject("authConfig")
            // The install config must name the same package and exactly the same version code as
            // the call. For example, a payload version 12 with minVersionCode 12 passes, but 13
            // fails. A payload that is not valid JSON throws and ends in PACKAGE_QUERY_FAILED.
            if (authObject == null || authObject.optString("locatorPackageName", "") != request.locatorPackageName || !numberEquals(authObject.optLong("locatorVersionCode", 0).toDouble(), request.minVersionCode)) {
                finish(failure("INVALID_LOCATOR_CONFIG", "定位安装配置与当前调用不一致"))
                return
            }
            // The trimmed download URL must be HTTPS with a host before the user is prompted.
            val downloadUrl = authObject.optString("locatorDownloadUrl", "").trim()
            val downloadUri = Uri.parse(downloadUrl)
            if (downloadUri.getScheme() != "https" || downloadUri.getHost() == null) {
                finish(failure("INVALID_LOCATOR_CONFIG", "定位组件下载地址必须为 HTTPS"))
                return
            }
            // done is checked again because the flow may end before this UI task runs.
            activity.runOnUiThread(fun(){
                if (done) {
                    return
                }
                try {
                    // The wording is "update" when an older version is installed and "download and
                    // install" when none is.
                    val action = if (currentInfo.installed) "更新" else "下载安装"
                    val promptBuilder = AlertDialog.Builder(activity)
                    promptBuilder.setTitle("需${action}示例货运")
                    promptBuilder.setMessage("根据网络货运监管要求，需要使用示例货运校验运单真实性。必须完成${action}，才能继续当前操作。")
                    // The prompt cannot be dismissed, so it ends only through one of its buttons
                    // or the timeout.
                    promptBuilder.setCancelable(false)
                    promptBuilder.setPositiveButton("立即${action}", fun(_dialog: DialogInterface, _which: Int){
                        if (!done) {
                            // The prompt timeout is cleared because beginLocatorInstall runs its
                            // own 10-minute timeout. pending stays true throughout, and a
                            // successful install leads to launch.
                            clearTimeout(timer)
                            dialog = null
                            beginLocatorInstall(LocatorInstallRequest(downloadUrl, request.locatorPackageName, request.minVersionCode, 600000)).then(fun(installResult: LocatorResult){
                                if (done) {
                                    return
                                }
                                if (!installResult.success) {
                                    finish(installResult)
                                } else {
                                    launch()
                                }
                            }).`catch`(fun(_error: Any?){
                                // Any rejection along the install chain is reported as
                                // INSTALL_FAILED.
                                finish(failure("INSTALL_FAILED", "定位组件安装异常，请重新操作"))
                            })
                        }
                    })
                    promptBuilder.setNegativeButton("暂不${action}", fun(_dialog: DialogInterface, _which: Int){
                        finish(failure("INSTALL_CANCELLED", "未完成定位组件${action}，本次定位未执行"))
                    })
                    val promptDialog = promptBuilder.create()
                    dialog = promptDialog
                    // The user has 600000 ms, ten minutes, to answer the prompt.
                    timer = setTimeout(fun(){
                        finish(failure("INSTALL_TIMEOUT", "等待定位组件安装确认超时，请重新操作"))
                    }, 600000)
                    promptDialog.show()
                } catch (e: Throwable) {
                    finish(failure("INSTALL_LAUNCH_FAILED", "无法打开定位组件安装确认"))
                }
            })
        } catch (e: Throwable) {
            finish(failure("PACKAGE_QUERY_FAILED", "无法检查定位组件或打开安装确认"))
        }
    })
}

fun isLocatorInstalling(): Boolean {
    return installing
}

/**
 * Copies the JSON request fields into the native request type and returns the promise as a
 * Deferred value.
 */
suspend fun installLocatorAppByJs(request: LocatorInstallRequestJSONObject): Deferred<LocatorResult> = installLocatorApp(LocatorInstallRequest(request.url, request.packageName, request.minVersionCode, request.timeoutMs)).toDeferred()

fun getLocatorAppInfoByJs(packageName: String): LocatorAppInfo = getLocatorAppInfo(packageName)

suspend fun openLocatorDownloadByJs(url: String): Deferred<LocatorResult> = openLocatorDownload(url).toDeferred()

suspend fun invokeLocatorByJs(request: LocatorNativeRequestJSONObject): Deferred<LocatorResult> = invokeLocator(LocatorNativeRequest(request.method, request.payload, request.locatorPackageName, request.minVersionCode, request.timeoutMs)).toDeferred()
