/*
 * Activity screen protection: once installed, every activity that the app creates gets
 * FLAG_SECURE, through the Application's activity lifecycle callbacks.
 */
package com.rongmeibao.driver.security

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.WindowManager

object ScreenProtectionProvider : Application.ActivityLifecycleCallbacks {
    /** The Application that the callbacks are registered with, so they are registered only once. */
    private var application: Application? = null

    /** False when no Application can be had from the context. */
    fun install(context: Context): Boolean {
        val app = (context as? Application) ?: (context.getApplicationContext() as? Application) ?: return false
        if (application !== app) {
            app.registerActivityLifecycleCallbacks(this)
            application = app
        }
        return true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
