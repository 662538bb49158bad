/*
 * The example host (the README's start command, not a test): under Robolectric it opens the host
 * activity and, as the app's JavaScript would, calls each ...ByJs function once and prints what
 * comes back, answering for the other app where a call waits on one. WeChat's part is to start
 * its two callbacks by class name.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.rmbCdsLocator.LocatorResult
import uts.sdk.modules.rmbCdsLocator.getLocatorAppInfoByJs
import uts.sdk.modules.rmbCdsLocator.installLocatorAppByJs
import uts.sdk.modules.rmbCdsLocator.invokeLocatorByJs
import uts.sdk.modules.rmbCdsLocator.openLocatorDownloadByJs
import uts.sdk.modules.rmbPhotoPicker.openImagePickerByJs
import uts.sdk.modules.rmbScreenProtection.installActivityScreenProtectionByJs
import uts.sdk.modules.rmbScreenProtection.setHostScreenProtectionByJs
import uts.sdk.modules.uniChangeIcon.changeIconByJs

@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun show(call: String, vararg fields: Pair<String, Any?>) =
        println("$call -> " + fields.joinToString(", ") { "${it.first}=${it.second}" })

    private fun show(call: String, result: LocatorResult) =
        show(call, "success" to result.success, "message" to result.message, "code" to result.code)

    @Test
    fun run() {
        val host = startHost()
        val server = ApkServer()
        val info = getLocatorAppInfoByJs(LOCATOR)
        show("getLocatorAppInfoByJs(\"$LOCATOR\")", "installed" to info.installed, "versionName" to info.versionName, "versionCode" to info.versionCode)
        show("openLocatorDownloadByJs(\"${server.base}/locator.apk\")", runBlocking { openLocatorDownloadByJs("${server.base}/locator.apk") }.settled())
        // The browser takes the page
        shadowOf(host).getNextStartedActivityForResult()

        // The user has allowed installs from this app; the system installer installs what it is given
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true)
        val installed = runBlocking { installLocatorAppByJs(installRequest("${server.base}/locator.apk")) }
        runInstaller(host)
        show("installLocatorAppByJs(${server.base}/locator.apk, $LOCATOR, 12)", installed.settled())
        server.close()

        // The locator app answers the launch
        val invoked = runBlocking { invokeLocatorByJs(locatorRequest("auth", "{\"orderId\":\"A1\"}")) }
        answerStarted(host, Activity.RESULT_OK, locatorAnswer())
        show("invokeLocatorByJs(auth, {\"orderId\":\"A1\"})", invoked.settled())

        // The document picker answers with one picked image
        val picked = runBlocking { openImagePickerByJs(2) }
        answerStarted(host, Activity.RESULT_OK, Intent().setData(pickableImages(host)[0]))
        for (file in picked.settled()) {
            show("openImagePickerByJs(2)", "path" to file.path, "name" to file.name, "size" to file.size, "type" to file.type)
        }

        show("installActivityScreenProtectionByJs()", "result" to installActivityScreenProtectionByJs())
        show("setHostScreenProtectionByJs(true)", "result" to setHostScreenProtectionByJs(true))
        val icon = runBlocking { changeIconByJs("IconA") }.settled()
        show("changeIconByJs(\"IconA\")", "isSuccess" to icon.isSuccess, "message" to icon.message)

        for (name in listOf("uni.UNID3BA5FE.wxapi.WXEntryActivity", "uni.UNID3BA5FE.wxapi.WXPayEntryActivity")) {
            val callback = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), Intent().setClassName(host, name)).setup().get()
            show("WeChat starts $name", "finishing" to callback.isFinishing())
        }
    }
}
