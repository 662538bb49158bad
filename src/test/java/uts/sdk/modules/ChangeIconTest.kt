/*
 * Checks the launcher icon switch through changeIconByJs by listing the package's launcher entries
 * as the package manager reports them, and checks that WeChat's two callback activities resolve by
 * class name, are exported and finish as soon as they are created.
 */
package uts.sdk.modules

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uni.UNID3BA5FE.wxapi.WXEntryActivity
import uni.UNID3BA5FE.wxapi.WXPayEntryActivity
import uts.sdk.modules.uniChangeIcon.changeIconByJs

@RunWith(RobolectricTestRunner::class)
class ChangeIconTest {
    /**
     * Each test gets a new host activity, which attaches itself as the runtime's activity when
     * created.
     */
    private val host = startHost()

    /**
     * changeIconByJs yields a Deferred; settled runs the main looper until it completes, and the
     * result is reduced to its success flag and message.
     */
    private fun change(name: String?) = runBlocking { changeIconByJs(name) }.settled().let { it.isSuccess to it.message }

    /** The launcher entries that the package manager shows. */
    private fun launchers() = host.getPackageManager()
        .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("uni.UNID3BA5FE"), 0)
        .map { it.activityInfo.name }

    @Test
    fun switchesTheLauncherAliasBackAndForth() {
        // Exactly one launcher entry is enabled at a time, so after each switch the list holds
        // only the new alias.
        assertEquals(listOf("uni.UNID3BA5FE.DefaultIcon"), launchers())
        assertEquals(true to "图标切换成功", change("IconA"))
        assertEquals(listOf("uni.UNID3BA5FE.IconA"), launchers())
        // The full class name of an alias works as well as the short name "IconA".
        assertEquals(true to "图标切换成功", change("uni.UNID3BA5FE.DefaultIcon"))
        assertEquals(listOf("uni.UNID3BA5FE.DefaultIcon"), launchers())
    }

    @Test
    fun unknownOrNullNamesChangeNothing() {
        // An unknown name is reported back in the message and leaves the enabled alias as it was.
        assertEquals(false to "未找到目标组件: MyIconA", change("MyIconA"))
        assertEquals(false to "Android 不支持传入 null，请使用 DefaultIcon 恢复默认图标", change(null))
        assertEquals(listOf("uni.UNID3BA5FE.DefaultIcon"), launchers())
    }

    @Test
    fun weChatStartsItsCallbacksByClassName() {
        for (callback in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
            // The double bang fails the test when no activity resolves for the class name.
            val info = host.getPackageManager().resolveActivity(Intent().setClassName("uni.UNID3BA5FE", callback.getName()), 0)!!.activityInfo
            assertTrue(info.exported)
            // setup runs onCreate, which finishes the activity at once.
            assertTrue(Robolectric.buildActivity(callback).setup().get().isFinishing())
        }
    }
}
