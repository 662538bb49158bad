/*
 * Drives the locator functions against Robolectric's package manager and activity shadows and a
 * local HTTPS ApkServer: app info lookup, opening the download page, download, check and install
 * through the system installer, launching the locator for an answer, and the dialog shown when the
 * locator is missing. Each test gets a new host activity and server, and the server is stopped
 * after each test. Outcomes are compared as the success flag and code, and the installer's cache
 * folder is expected to be empty whenever an install ends.
 */
package uts.sdk.modules

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import io.dcloud.uts.HostActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uts.sdk.modules.rmbCdsLocator.LocatorResult
import uts.sdk.modules.rmbCdsLocator.getLocatorAppInfoByJs
import uts.sdk.modules.rmbCdsLocator.installLocatorAppByJs
import uts.sdk.modules.rmbCdsLocator.invokeLocatorByJs
import uts.sdk.modules.rmbCdsLocator.isLocatorInstalling
import uts.sdk.modules.rmbCdsLocator.openLocatorDownloadByJs

@RunWith(RobolectricTestRunner::class)
class LocatorTest {
    private val host = startHost()
    /**
     * The server binds a free port and sets the default SSL socket factory, so downloads in this
     * test trust its certificate.
     */
    private val server = ApkServer()

    /**
     * Stopping the server after each test frees its port and thread before the next test starts
     * another.
     */
    @After
    fun stopServer() = server.close()

    private fun install(url: String) = runBlocking { installLocatorAppByJs(installRequest(url)) }

    private fun invoke(method: String, payload: String = "{}") = runBlocking { invokeLocatorByJs(locatorRequest(method, payload)) }

    private fun outcome(result: Deferred<LocatorResult>): Pair<Boolean, String?> = result.settled().let { it.success to it.code }

    private fun startedForResult() = shadowOf(host).getNextStartedActivityForResult()

    /**
     * The folder may not exist at all; list then gives null, which counts as no cached files.
     */
    private fun cachedApks() = File(host.getCacheDir(), "rmb-cds-installer").list()?.toList() ?: listOf()

    /**
     * runInstaller waits until the install intent is started, reads the APK through its content
     * URI, installs the locator at version 12 and answers RESULT_OK; the intent must be an install
     * action on the app's FileProvider authority.
     */
    private fun checkInstaller(): ByteArray {
        val (installer, bytes) = runInstaller(host)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction())
        assertEquals("uni.UNID3BA5FE.rmb.cds.locator.fileprovider", installer.getData()!!.getAuthority())
        return bytes
    }

    /**
     * The launch must name the locator's MainActivity explicitly and carry the method and the
     * caller's package name as extras.
     */
    private fun checkLaunch(resultCode: Int, answer: Intent?) {
        val launch = answerStarted(host, resultCode, answer)
        assertEquals("$LOCATOR.MainActivity", launch.getComponent()!!.getClassName())
        assertEquals("auth", launch.getStringExtra("extra_operation_method"))
        assertEquals("uni.UNID3BA5FE", launch.getStringExtra("packageName"))
    }

    @Test
    fun appInfoReportsInstalledAndMissingPackages() {
        installLocator(host)
        val installed = getLocatorAppInfoByJs(LOCATOR)
        // List equality uses each element's equals, so the number types matter: an installed app's
        // version code is expected as the Double 12.0, a missing one as the Int 0.
        assertEquals(listOf(true, "1.2", 12.0), listOf(installed.installed, installed.versionName, installed.versionCode))
        val missing = getLocatorAppInfoByJs("com.example.absent")
        assertEquals(listOf(false, "", 0), listOf(missing.installed, missing.versionName, missing.versionCode))
    }

    @Test
    fun downloadPageOpensOnlyForHttps() {
        // An https URL is handed to a view intent as it is; a plain http URL is refused as an
        // invalid argument.
        assertEquals(true to "DOWNLOAD_PAGE_OPENED", outcome(runBlocking { openLocatorDownloadByJs("https://example.com/locator") }))
        val view = shadowOf(host).getNextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, view.getAction())
        assertEquals("https://example.com/locator", view.getDataString())
        assertEquals(false to "INVALID_ARGUMENT", outcome(runBlocking { openLocatorDownloadByJs("http://example.com/locator") }))
    }

    @Test
    fun installDownloadsThroughRedirectAndInstalls() {
        // With installs already allowed there is no detour through the settings screen.
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true)
        // The /to/ path answers 302 to /locator.apk, so the download has to follow the redirect.
        val result = install("${server.base}/to/locator.apk")
        // The install counts as running from the call on, before the installer has answered.
        assertTrue(isLocatorInstalling())
        // The bytes the installer reads must equal the server's APK.
        assertArrayEquals(server.apk("/locator.apk"), checkInstaller())
        assertEquals(true to "INSTALLED", outcome(result))
        assertFalse(isLocatorInstalling())
        assertEquals(listOf<String>(), cachedApks())
    }

    @Test
    fun installRefusesWrongApksFailedDownloadsAndPlainHttp() {
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true)
        // Each case fails before the installer: another package, too old a version, a 404 and
        // plain http.
        val cases = mapOf(
            "${server.base}/locator-other.apk" to "APK_PACKAGE_MISMATCH",
            "${server.base}/locator-old.apk" to "APK_VERSION_MISMATCH",
            "${server.base}/absent.apk" to "DOWNLOAD_FAILED",
            server.base.replace("https", "http") + "/locator.apk" to "INVALID_ARGUMENT",
        )
        for ((url, code) in cases) {
            assertEquals(url, false to code, outcome(install(url)))
            assertFalse(isLocatorInstalling())
            assertEquals(listOf<String>(), cachedApks())
        }
        // No case may have started the installer.
        assertEquals(null, shadowOf(host).peekNextStartedActivityForResult())
    }

    @Test
    fun installWithoutGrantAsksForItAndStopsWhenRefused() {
        // Without the grant, the call first opens the unknown-sources settings screen for this
        // package.
        val result = install("${server.base}/locator.apk")
        val settings = startedForResult().intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction())
        assertEquals("package:uni.UNID3BA5FE", settings.getDataString())
        // Cancelling the settings screen ends the install as permission denied.
        shadowOf(host).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(false to "INSTALL_PERMISSION_DENIED", outcome(result))
    }

    @Test
    fun invokeLaunchesLocatorAndReturnsItsAnswer() {
        installLocator(host)
        val result = invoke("auth", "{\"orderId\":\"A1\"}")
        // The launch is posted to the main looper, so it only shows up after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("{\"orderId\":\"A1\"}", shadowOf(host).peekNextStartedActivityForResult().intent.getStringExtra("extra_operation_payload"))
        checkLaunch(Activity.RESULT_OK, locatorAnswer())
        val settled = result.settled()
        assertEquals(listOf(true, "ok", "AUTH_OK"), listOf(settled.success, settled.message, settled.code))
    }

    @Test
    fun invokeRefusesBadMethodsAndSecondCallsAndEndsOnCancelOrTimeout() {
        installLocator(host)
        // A method other than the ones the locator accepts is refused before anything starts.
        assertEquals(false to "INVALID_ARGUMENT", outcome(invoke("delete")))
        val cancelled = invoke("auth")
        // A second call while the first waits for an answer is refused as busy.
        assertEquals(false to "BUSY", outcome(invoke("auth")))
        checkLaunch(Activity.RESULT_CANCELED, null)
        assertEquals(false to "CANCELLED", outcome(cancelled))
        val unanswered = invoke("auth")
        // Advancing the clock 5000 ms, the timeoutMs of locatorRequest, with no answer ends the
        // call as timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(false to "OPERATION_TIMEOUT", outcome(unanswered))
    }

    /**
     * The payload names the locator package, version and download URL; with the locator not
     * installed this leads to the install prompt.
     */
    private fun promptFor(url: String, version: Int = 12): Deferred<LocatorResult> =
        invoke("auth", "{\"locatorPackageName\":\"$LOCATOR\",\"locatorVersionCode\":$version,\"locatorDownloadUrl\":\"$url\"}")

    private fun prompt(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing())
        // The prompt cannot be dismissed by back or outside taps, so it ends only through its
        // buttons.
        assertFalse(shadowOf(dialog).isCancelable())
        return dialog
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun missingLocatorPromptInstallsThenLaunches() {
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true)
        val result = promptFor("${server.base}/locator.apk")
        // Accepting runs the download and install, then the launch, and the result carries the
        // locator's code.
        click(prompt(), DialogInterface.BUTTON_POSITIVE)
        checkInstaller()
        checkLaunch(Activity.RESULT_OK, locatorAnswer())
        assertEquals(true to "AUTH_OK", outcome(result))
    }

    @Test
    fun missingLocatorPromptCanBeDeclinedAndNeedsMatchingConfig() {
        val declined = promptFor("${server.base}/locator.apk")
        click(prompt(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(false to "INSTALL_CANCELLED", outcome(declined))
        // A version of 13 differs from the request's 12, and a plain http URL is not accepted, so
        // both are refused as invalid config without a prompt.
        assertEquals(false to "INVALID_LOCATOR_CONFIG", outcome(promptFor("${server.base}/locator.apk", 13)))
        assertEquals(false to "INVALID_LOCATOR_CONFIG", outcome(promptFor("http://localhost/locator.apk")))
    }
}
