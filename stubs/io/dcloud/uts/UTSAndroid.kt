/*
 * Stand-in for the uni-app runtime's UTSAndroid, which no registry serves, and for the host
 * activity that the runtime owns. getUniActivity returns the live host activity; the host hands
 * its activity results and its destruction to the listeners that plugins register, which are kept
 * and removed by identity and may remove themselves while being called.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

object UTSAndroid {
    private var uniActivity: Activity? = null
    private var appContext: Context? = null
    private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
    private val destroyListeners = ArrayList<() -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = appContext

    fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        resultListeners.add(callback)
    }

    fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        resultListeners.removeAll { it === callback }
    }

    fun onAppActivityDestroy(callback: () -> Unit) {
        destroyListeners.add(callback)
    }

    fun offAppActivityDestroy(callback: () -> Unit) {
        destroyListeners.removeAll { it === callback }
    }

    internal fun attach(activity: Activity) {
        uniActivity = activity
        appContext = activity.getApplicationContext()
    }

    internal fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }

    internal fun detach(activity: Activity) {
        destroyListeners.toList().forEach { it() }
        if (uniActivity === activity) {
            uniActivity = null
        }
    }
}

/**
 * The host activity: the launcher aliases of the manifest point at it.
 */
open class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.attach(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        UTSAndroid.detach(this)
        super.onDestroy()
    }
}
