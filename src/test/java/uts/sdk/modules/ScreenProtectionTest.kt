/*
 * Checks both screen protection switches by reading FLAG_SECURE from an activity window's
 * attributes: installing the lifecycle-callback protection secures activities created afterwards,
 * and the host switch sets and clears the flag on the live host activity and returns false once
 * that activity is destroyed.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ContextWrapper
import android.view.WindowManager
import com.rongmeibao.driver.security.ScreenProtectionProvider
import io.dcloud.uts.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.rmbScreenProtection.installActivityScreenProtectionByJs
import uts.sdk.modules.rmbScreenProtection.setHostScreenProtectionByJs

@RunWith(RobolectricTestRunner::class)
class ScreenProtectionTest {
    private fun secure(activity: Activity) = activity.getWindow().getAttributes().flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun installedProtectionSecuresActivitiesStartedAfterIt() {
        val host = startHost()
        // Before install, a new activity's window is not secure.
        assertFalse(secure(Robolectric.buildActivity(HostActivity::class.java).setup().get()))
        assertTrue(installActivityScreenProtectionByJs())
        assertTrue(secure(Robolectric.buildActivity(HostActivity::class.java).setup().get()))
        // The wrapper and its application context are the activity, not an Application, so install
        // finds no Application and returns false.
        assertFalse(ScreenProtectionProvider.install(object : ContextWrapper(host) {
            override fun getApplicationContext() = host
        }))
    }

    @Test
    fun hostWindowProtectionFollowsTheSwitchAndNeedsAHost() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        // The test runs on the main thread, so runOnUiThread applies the flag at once and it can
        // be read without idling.
        assertTrue(setHostScreenProtectionByJs(true))
        assertTrue(secure(controller.get()))
        assertTrue(setHostScreenProtectionByJs(false))
        assertFalse(secure(controller.get()))
        // Destroying the host detaches it, so there is no host activity left for the switch.
        controller.destroy()
        assertEquals(false, setHostScreenProtectionByJs(true))
    }
}
