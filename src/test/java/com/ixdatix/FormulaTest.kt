/*
 * Exercises the screen for formula 4: showing the encoded fields and comments, the internet error,
 * saving to and deleting from Realm with the star, sharing the picture and posting a comment. The
 * ServerTest helpers answer the formula and its picture. openBeforeThePicture delays the picture
 * so actions can be tried while it is still missing, and loaded() waits until it has arrived.
 */
package com.ixdatix

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.ixdatix.Models.SavedFormula
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_formula.*
import kotlinx.android.synthetic.main.comment_message_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

class FormulaTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun saved() = Realm.getDefaultInstance().use { db -> db.where(SavedFormula::class.java).findAll().toList() }

    /** Opens formula 4 with its picture on the way, at a path not in Picasso's memory yet. */
    private fun openBeforeThePicture(picture: String): FormulaActivity {
        formula(picture = picture)
        // The two-second body delay keeps the picture pending while the form appears.
        answers.getValue(picture)[0].setBodyDelay(2, TimeUnit.SECONDS)
        return openFormula().apply { waitFor { addCommentLayout.visibility == View.VISIBLE } }
    }

    /**
     * The drawable resource the star's menu icon was created from, which tells the filled star
     * from the outline.
     */
    private fun iconOf(activity: FormulaActivity) = shadowOf(activity.menuSave!!.icon).createdFromResId

    @Test
    fun showsTheDecodedFormulaItsCommentsAndTheCommentForm() {
        // Uses an empty author and one percent-encoded comment. The screen must hide the author
        // view and show the comment decoded.
        formula(author = "", comments = """[{"_id":1,"author":"Ingrid%20%5Cu00C5","message":"Thanks%21"}]""")
        val activity = openFormula()
        waitFor { activity.addCommentLayout.visibility == View.VISIBLE }
        // Only one API request is made, for id 4.
        assertEquals("rf_api/get_formula_n.php?id=4", asked("rf_api").single())
        assertEquals("Shield \u16C9", activity.supportActionBar!!.title)
        assertEquals(View.GONE, activity.textAuthor.visibility)
        assertEquals("\u16C9\u16C9", activity.textRunes.text.toString())
        assertEquals("Line 1\nLine 2", activity.textDescription.text.toString())
        assertEquals(View.GONE, activity.loadingLayout.visibility)
        val comment = activity.commentsLayout.getChildAt(0)
        assertEquals("Ingrid \u00C5", comment.commentAuthor.text.toString())
        assertEquals("Thanks!", comment.commentText.text.toString())
    }

    @Test
    fun aFailedRequestToastsTheInternetError() {
        // Both a dropped connection and a 500 must toast the internet error, and the comment form
        // stays hidden.
        failing("rf_api/get_formula_n.php")
        val activity = openFormula()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_internet) }
        assertEquals(View.GONE, activity.addCommentLayout.visibility)

        // Resetting lets the second wait see only the toast from the second open.
        ShadowToast.reset()
        serverError("rf_api/get_formula_n.php")
        openFormula()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_internet) }
    }

    @Test
    fun theStarSavesAndDeletesTheFormulaAndShowsWhatRealmHolds() {
        val activity = openBeforeThePicture("img/star.png")
        // Saving before the picture arrives stores id 4 with an empty image. The next tap deletes
        // it, so after loaded() the icon is the outline.
        activity.onOptionsItemSelected(activity.menuSave)
        assertEquals(4 to "", saved().single().let { it.id to it.img })
        activity.onOptionsItemSelected(activity.menuSave)
        activity.loaded()
        assertEquals(R.drawable.ic_star_outline, iconOf(activity))

        // Once the picture is in, the saved row keeps the fields as received, still
        // percent-encoded, plus a non-empty image. A new screen for formula 4 reads the filled
        // star from Realm.
        activity.onOptionsItemSelected(activity.menuSave)
        val star = saved().single()
        assertEquals(listOf(4, "Shield%20%5Cu16C9", "Erik", "%5Cu16C9%5Cu16C9"), listOf(star.id, star.title, star.author, star.runes))
        assertEquals("Line%201%0ALine%202", star.description)
        assertTrue(star.img.isNotEmpty())
        assertEquals(R.drawable.ic_star, iconOf(activity))
        assertEquals(R.drawable.ic_star, iconOf(openFormula()))

        // Deleting empties Realm, and both the open screen and a fresh one show the outline star.
        activity.onOptionsItemSelected(activity.menuSave)
        assertEquals(listOf<SavedFormula>(), saved())
        assertEquals(R.drawable.ic_star_outline, iconOf(activity))
        assertEquals(R.drawable.ic_star_outline, iconOf(openFormula()))
    }

    @Test
    fun shareSendsThePictureThroughTheFileProviderWithTheTitle() {
        val activity = openBeforeThePicture("img/share.png")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_share))
        val shadow = shadowOf(activity)
        // The chooser may start after the share action returns, so the test waits for it.
        waitFor { shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Shield \u16C9", share.getStringExtra(Intent.EXTRA_TEXT))
        val picture = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", picture.scheme)
        assertEquals("com.ixdatix.file_provider", picture.authority)
        // The shared file sits in the app cache under the Uri's last segment and must not be
        // empty.
        assertTrue(File(app.cacheDir, picture.lastPathSegment!!).length() > 0)
    }

    @Test
    fun commentsAfterTheRulesAndKeepsTheAuthorName() {
        formula()
        // The ANDROID_ID set here must come back as device_id in the posted form.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val activity = openFormula()
        waitFor { activity.addCommentLayout.visibility == View.VISIBLE }
        activity.addCommentAuthor.requestFocus()
        // Focusing the author field shows the rules dialog, and accepting it stores SHOW_RULES as
        // false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val prefs = app.getSharedPreferences("APP_SHARED", Context.MODE_PRIVATE)
        waitFor { !prefs.getBoolean("SHOW_RULES", true) }

        activity.addCommentButton.performClick()
        assertEquals(app.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast())
        activity.addCommentAuthor.setText("\u00C5sa \"A\"")
        activity.addCommentText.setText("Hello 100%+")
        // After the empty-form refusal, a dropped connection must toast the internet error,
        // leaving the button visible and the progress hidden.
        failing("post_comm_rf_n.php")
        activity.addCommentButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_internet) }
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(activity.addCommentButton.visibility, activity.addCommentProgress.visibility))

        answer("post_comm_rf_n.php", """{"error":false,"body":"ok"}""")
        activity.addCommentButton.performClick()
        waitFor { activity.addCommentLayout.visibility == View.GONE }
        // The form-encoded body is split on '&', and each key and value is URL-decoded.
        val post = requests.last { it.path == "/post_comm_rf_n.php" }.body.readUtf8().split('&')
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // Only the author is sent with backslash escapes; the message keeps "%" and "+" as typed.
        assertEquals(mapOf("to_formula" to "4", "author" to "\\u00C5sa \\\"A\\\"", "message" to "Hello 100%+", "device_id" to "device-1"), post)
        // The new comment is shown first and decoded, and the author name is kept in preferences.
        assertEquals("\u00C5sa \"A\"", activity.commentsLayout.getChildAt(0).commentAuthor.text.toString())
        assertEquals("Hello 100%+", activity.commentsLayout.getChildAt(0).commentText.text.toString())
        assertEquals("\u00C5sa \"A\"", prefs.getString("AUTHOR_NAME", null))

        val next = openFormula()
        next.addCommentAuthor.requestFocus()
        // With SHOW_RULES off, the next screen opens no rules dialog, and the kept author name is
        // filled in and locked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().takeIf { it.isShowing && it.ownerActivity == next })
        assertEquals("\u00C5sa \"A\"", next.addCommentAuthor.text.toString())
        assertFalse(next.addCommentAuthor.isEnabled)
    }
}
