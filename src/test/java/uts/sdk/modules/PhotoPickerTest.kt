/*
 * Plays the system document picker for openImagePickerByJs and checks what comes back: the
 * request's action, MIME type and multiple flag, the copies in the cache's rmb-photo-picker folder
 * with their names, sizes and types, cancellation, and refusal of a second call while one is
 * pending.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import java.io.File
import java.net.URI
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.rmbPhotoPicker.openImagePickerByJs

@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
    private val host = startHost()

    private fun pick(maxCount: Number) = runBlocking { openImagePickerByJs(maxCount) }

    /**
     * Three images of 100, 200 and 300 bytes, served as content URIs of the app's FileProvider.
     */
    private val images = pickableImages(host)

    /** Plays the system document picker. */
    private fun answer(resultCode: Int, data: Intent?, allowMultiple: Boolean = false) {
        val request = answerStarted(host, resultCode, data)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction())
        assertEquals("image/*", request.getType())
        assertEquals(allowMultiple, request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    /**
     * Read without idling, so the rejected call must already have completed when this is called.
     */
    private fun rejection(result: Deferred<*>) = result.getCompletionExceptionOrNull()?.message

    @Test
    fun copiesUpToMaxCountPickedImagesIntoTheCache() {
        // A maxCount of 2 asks for multiple selection, and of the three picked images only the
        // first two are copied.
        val result = pick(2)
        val clip = ClipData.newRawUri("images", images[0])
        clip.addItem(ClipData.Item(images[1]))
        clip.addItem(ClipData.Item(images[2]))
        answer(Activity.RESULT_OK, Intent().also { it.setClipData(clip) }, allowMultiple = true)
        val files = result.settled()
        assertEquals(2, files.size)
        for ((index, file) in files.withIndex()) {
            val copy = File(URI(file.path))
            assertEquals(File(host.getCacheDir(), "rmb-photo-picker"), copy.getParentFile())
            assertEquals(copy.getName(), file.name)
            // The reported size equals the copy's length: 100 bytes for the first, 200 for the
            // second.
            assertEquals(listOf(100L * (index + 1), 100L * (index + 1)), listOf(file.size.toLong(), copy.length()))
            // The types follow the picked files, a.png then b.jpg.
            assertEquals(listOf("image/png", "image/jpeg")[index], file.type)
        }
        // The copy's name carries its index in the pick, 1 for the second, and the jpg extension.
        assertTrue(files[1].name, files[1].name.matches(Regex("oppo-picker-\\d+-1\\.jpg")))
    }

    @Test
    fun singlePickCancelAndSecondCallWhilePending() {
        val cancelled = pick(1)
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("用户取消图片选择", rejection(cancelled))
        val first = pick(1)
        // While the first pick waits for the picker, another call is rejected at once.
        assertEquals("图片选择器正在使用中", rejection(pick(1)))
        answer(Activity.RESULT_OK, Intent().setData(images[2]))
        // images[2] is the 300-byte file; the size is compared as a Double.
        assertEquals(listOf(300.0), first.settled().map { it.size.toDouble() })
        pick(1)
        // Cancelling this last pick ends the pending call.
        answer(Activity.RESULT_CANCELED, null)
    }
}
