package uts.sdk.modules

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.rmbCdsLocator.getLocatorAppInfoByJs

@RunWith(RobolectricTestRunner::class)
class LocatorTest {
    @Test
    fun appInfoReportsInstalledAndMissingPackages() {
        val host = startHost()
        installLocator(host, 12)
        val installed = getLocatorAppInfoByJs(LOCATOR)
        assertEquals(listOf(true, "1.2", 12.0), listOf(installed.installed, installed.versionName, installed.versionCode))
        val missing = getLocatorAppInfoByJs("com.example.absent")
        assertEquals(listOf(false, "", 0), listOf(missing.installed, missing.versionName, missing.versionCode))
    }
}
