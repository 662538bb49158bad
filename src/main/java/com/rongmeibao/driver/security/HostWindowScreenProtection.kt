/*
 * Screen protection of the host activity's own window: sets or clears FLAG_SECURE on it.
 */
package com.rongmeibao.driver.security

import android.app.Activity
import android.view.WindowManager

object HostWindowScreenProtection {
    /** False when there is no activity. The flag is changed on the activity's UI thread. */
    fun update(activity: Activity?, enabled: Boolean): Boolean {
        if (activity == null) {
            return false
        }
        activity.runOnUiThread {
            if (enabled) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        return true
    }
}
