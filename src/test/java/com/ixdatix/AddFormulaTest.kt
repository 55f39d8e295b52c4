/*
 * Drives the add-formula form end to end against the mock server. Categories reach Realm through
 * the main screen, and the form is opened from its add action. Then the test tries, in order,
 * missing fields, the permission request, two gallery picks, a dropped connection, a server error
 * and a success. The last request is split into its multipart parts to check what was sent for
 * each field.
 */
package com.ixdatix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.ixdatix.Models.SavedCategories
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_add_formula.*
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

class AddFormulaTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val post = "post_formula.php"

    /** The parts of a multipart request by name: their headers and text. */
    private fun parts(request: RecordedRequest): Map<String, Pair<String, String>> {
        // The boundary comes from the request's Content-Type header, with the leading "--" that
        // marks each part in the body.
        val boundary = "--" + request.getHeader("Content-Type")!!.substringAfter("boundary=")
        // Only chunks with a blank line have both headers and text, so the preamble and the
        // closing "--" chunk drop out; e.g. name="title" headers, a blank line and "Fehu\r\n"
        // become "title" to (headers, "Fehu").
        return request.body.readUtf8().split(boundary).filter { "\r\n\r\n" in it }.associate {
            val (headers, text) = it.split("\r\n\r\n", limit = 2)
            headers.substringAfter("name=\"").substringBefore('"') to (headers to text.removeSuffix("\r\n"))
        }
    }

    private fun sendToast(activity: AddFormulaActivity): String? {
        // Resetting first makes the result null when the send shows no toast, instead of an older
        // toast's text.
        ShadowToast.reset()
        activity.onOptionsItemSelected(activity.menuSend)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun sendsAFullFormWithThePickedPictureAfterTheStoredCategories() {
        answer("rf_api/get_latest_n.php", "[]")
        answer("rf_api/get_cat_n.php", """[{"_id":5,"title":"Luck"},{"_id":2,"title":"Health"}]""")
        val main = startApp()
        // The form reads its categories from Realm, so the test waits until the main screen has
        // stored them.
        waitFor { Realm.getDefaultInstance().use { it.where(SavedCategories::class.java).findFirst() != null } }
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_add))
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(AddFormulaActivity::class.java, intent).setup().get()
        val spinner = activity.formulaSpinner
        assertEquals(2, spinner.adapter.count)
        // Selection starts at position 2, past both categories, where the spinner shows the
        // select_cat hint.
        assertEquals(2, spinner.selectedItemPosition)
        assertEquals(app.getString(R.string.select_cat), (spinner.selectedView as TextView).text.toString())

        activity.formulaTitle.setText("\u16A0 \"Gift\"")
        activity.formulaDescription.setText("Fehu")
        activity.formulaRunes.setText("\u16A0")
        val fill = app.getString(R.string.fill_all_fields)
        assertEquals(fill, sendToast(activity))
        // Position 1 maps to id 5 because "Luck" sorts after "Health". With a category but no
        // picture, sending is still refused.
        spinner.setSelection(1)
        waitFor { activity.selectedCategory == 5 }
        assertEquals(fill, sendToast(activity))

        activity.formulaImage.performClick()
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The grant is fed back with request code 2, and the activity then starts the gallery
        // pick.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)

        val picture = File(app.cacheDir, "rune.png")
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The first pick's cursor has no file path, so picturePath stays empty and sending is
        // still refused. The second pick points at a real 8x8 PNG in the cache.
        for ((uri, path) in listOf(Uri.parse("content://gallery/images/6") to null, Uri.parse("content://gallery/images/7") to picture.path)) {
            shadowOf(activity.contentResolver).setCursor(uri, object : BaseCursor() {
                override fun moveToFirst() = true
                // Only the DATA column exists, at index 0, so the activity can read the file path
                // from the fake cursor.
                override fun getColumnIndex(columnName: String) = if (columnName == MediaStore.Images.Media.DATA) 0 else -1
                override fun getString(columnIndex: Int) = path
                override fun close() {}
            })
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
            assertEquals(path ?: "", activity.picturePath)
            if (path == null) assertEquals(fill, sendToast(activity))
        }
        assertTrue(activity.formulaImage.drawable is BitmapDrawable)

        // A dropped connection must toast the internet error and give back the send action. A 500
        // must also bring it back and hide the loading view.
        failing(post)
        sendToast(activity)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_internet) }
        assertTrue(activity.menuSend!!.isVisible)
        serverError(post)
        sendToast(activity)
        waitFor { activity.menuSend!!.isVisible }
        assertEquals(View.GONE, activity.formulaLoading.visibility)

        // This send calls onOptionsItemSelected directly because success shows the posted layout
        // rather than a toast.
        answer(post, """{"error":false,"body":"ok"}""")
        activity.onOptionsItemSelected(activity.menuSend)
        waitFor { activity.formulaLayoutPosted.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.formulaAddLayout.visibility)
        val parts = parts(requests.last { it.path == "/$post" })
        assertEquals(setOf("image", "title", "author", "runes", "category", "description"), parts.keys)
        assertTrue(parts.getValue("image").first.contains("filename=\"rune.png\""))
        // The title carries the rune as a backslash-u escape and its quotes backslash-escaped. It
        // is sent as text/plain, the media type StringConverterFactory gives String parts.
        assertEquals("\\u16A0 \\\"Gift\\\"", parts.getValue("title").second)
        assertTrue(parts.getValue("title").first.contains("Content-Type: text/plain"))
        assertEquals("\\u16A0", parts.getValue("runes").second)
        assertEquals("", parts.getValue("author").second)
        assertEquals("Fehu", parts.getValue("description").second)
        assertEquals("5", parts.getValue("category").second)
    }
}
