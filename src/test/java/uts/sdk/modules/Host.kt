/*
 * What the tests and the example share: the host activity as the runtime starts it, the main
 * looper run until a flow settles, and the other parties of a run played through Robolectric:
 * the system installer and document picker, the locator app and its download server.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.dcloud.uts.HostActivity
import kotlinx.coroutines.Deferred
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.rmbCdsLocator.LocatorInstallRequestJSONObject
import uts.sdk.modules.rmbCdsLocator.LocatorNativeRequestJSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

const val LOCATOR = "com.example.cds.locator"

fun startHost(): HostActivity {
    // FileProvider keeps its roots for the process, while each Robolectric test has a new data folder
    val roots = FileProvider::class.java.getDeclaredField("sCache")
    roots.setAccessible(true)
    (roots.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(HostActivity::class.java).setup().get()
}

/** Runs the main looper, for background threads too, until the condition holds (at most 20 s). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("timed out", condition())
}

@Suppress("OPT_IN_USAGE")
fun <T> Deferred<T>.settled(): T {
    idleUntil { isCompleted }
    return getCompleted()
}

/** The locator app at version 12 ("1.2"), as the system installer leaves it. */
fun installLocator(host: HostActivity) {
    val info = PackageInfo()
    info.packageName = LOCATOR
    info.versionName = "1.2"
    info.setLongVersionCode(12)
    shadowOf(host.getPackageManager()).installPackage(info)
}

/** Plays the system installer: reads the APK through the URI it is given, installs it, comes back. */
fun runInstaller(host: HostActivity): Pair<Intent, ByteArray> {
    idleUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
    val installer = shadowOf(host).getNextStartedActivityForResult().intent
    val bytes = host.getContentResolver().openInputStream(installer.getData()!!)!!.use { it.readBytes() }
    installLocator(host)
    shadowOf(host).receiveResult(installer, Activity.RESULT_OK, null)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    return installer to bytes
}

/** Plays the app that the host started last (locator or document picker): answers it and returns its intent. */
fun answerStarted(host: HostActivity, resultCode: Int, answer: Intent?): Intent {
    val launch = shadowOf(host).getNextStartedActivityForResult().intent
    shadowOf(host).receiveResult(launch, resultCode, answer)
    return launch
}

/** What the app's JavaScript hands installLocatorAppByJs: the locator at version 12 from url. */
fun installRequest(url: String) = LocatorInstallRequestJSONObject().apply {
    this.url = url
    packageName = LOCATOR
    minVersionCode = 12
    timeoutMs = 60000
}

/** What the app's JavaScript hands invokeLocatorByJs: the locator at version 12, 5 s to answer. */
fun locatorRequest(method: String, payload: String) = LocatorNativeRequestJSONObject().apply {
    this.method = method
    this.payload = payload
    locatorPackageName = LOCATOR
    minVersionCode = 12
    timeoutMs = 5000
}

fun locatorAnswer(): Intent = Intent().putExtra("extra_operation_success", true)
    .putExtra("extra_operation_message", "ok").putExtra("extra_operation_code", "AUTH_OK")

/** Images of 100, 200 and 300 bytes that the document picker offers, as content URIs of the app's FileProvider. */
fun pickableImages(host: HostActivity): List<Uri> = listOf("a.png", "b.jpg", "c.png").mapIndexed { index, name ->
    val file = File(host.getCacheDir(), "rmb-cds-installer/$name")
    file.getParentFile()!!.mkdirs()
    file.writeBytes(ByteArray(100 * (index + 1)) { it.toByte() })
    FileProvider.getUriForFile(host, "uni.UNID3BA5FE.rmb.cds.locator.fileprovider", file)
}

/**
 * The download server of the locator APKs that the build packs: HTTPS on localhost with the
 * build's self-signed certificate, which this run trusts. /to/<name> redirects to /<name>.
 */
class ApkServer : AutoCloseable {
    private val server: HttpsServer
    val base: String

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(javaClass.getResourceAsStream("/localhost.p12"), password)
        val keys = KeyManagerFactory.getInstance("SunX509")
        keys.init(keyStore, password)
        val trust = TrustManagerFactory.getInstance("SunX509")
        trust.init(keyStore)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory())
        server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.setHttpsConfigurator(HttpsConfigurator(tls))
        server.createContext("/") { exchange ->
            val path = exchange.getRequestURI().getPath()
            val body = apk(path)
            if (path.startsWith("/to/")) {
                exchange.getResponseHeaders().add("Location", path.removePrefix("/to"))
                exchange.sendResponseHeaders(302, -1)
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.getResponseBody().write(body)
            }
            exchange.close()
        }
        server.start()
        base = "https://localhost:${server.getAddress().getPort()}"
    }

    fun apk(path: String): ByteArray? = javaClass.getResourceAsStream(path)?.use { it.readBytes() }

    override fun close() = server.stop(0)
}
