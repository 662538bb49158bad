/*
 * What the tests share: the host activity as the runtime starts it, the main looper run until a
 * flow settles, and the locator app installed in Robolectric's package manager.
 */
package uts.sdk.modules

import android.content.pm.PackageInfo
import android.os.Looper
import io.dcloud.uts.HostActivity
import kotlinx.coroutines.Deferred
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val LOCATOR = "com.example.cds.locator"

fun startHost(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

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

fun installLocator(host: HostActivity, versionCode: Long, versionName: String = "1.2") {
    val info = PackageInfo()
    info.packageName = LOCATOR
    info.versionName = versionName
    info.setLongVersionCode(versionCode)
    shadowOf(host.getPackageManager()).installPackage(info)
}
