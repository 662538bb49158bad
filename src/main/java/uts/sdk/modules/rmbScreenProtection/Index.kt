/*
 * Exposes two Boolean-returning entry points for script callers: one installs activity screen
 * protection using the app context, and the other updates protection on the host window of the
 * current uni activity.
 */
package uts.sdk.modules.rmbScreenProtection

import android.content.Context
import com.rongmeibao.driver.security.HostWindowScreenProtection
import com.rongmeibao.driver.security.ScreenProtectionProvider
import io.dcloud.uts.UTSAndroid

/**
 * The && short-circuits, so a null app context yields false without calling install.
 */
val installActivityScreenProtection: () -> Boolean = {
    val context = UTSAndroid.getAppContext()
    context != null && ScreenProtectionProvider.install(context)
}

val setHostScreenProtection: (Boolean) -> Boolean = { enabled ->
    HostWindowScreenProtection.update(UTSAndroid.getUniActivity(), enabled)
}

fun installActivityScreenProtectionByJs(): Boolean {
    return installActivityScreenProtection()
}

fun setHostScreenProtectionByJs(enabled: Boolean): Boolean {
    return setHostScreenProtection(enabled)
}
