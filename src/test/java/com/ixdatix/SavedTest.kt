/*
 * Checks the Saved tab against formulas written straight into Realm: rows sorted by title, decoded
 * runes, a hidden empty author, the stored picture, folding details on tap, deleting and opening
 * online. On resume the tab rereads Realm and picks up a formula starred from the formula screen.
 */
package com.ixdatix

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixdatix.Fragments.TabSavedFragment
import com.ixdatix.Models.SavedFormula
import com.ixdatix.Utils.AppUtils
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.tab_saved_fragment.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SavedTest : ServerTest() {
    /**
     * Writes one SavedFormula in a transaction, with runes in the percent-encoded form the app
     * stores and an 8x8 bitmap encoded through AppUtils as the image.
     */
    private fun star(id: Int, title: String, author: String = "Erik") = Realm.getDefaultInstance().use { db ->
        db.executeTransaction {
            it.createObject(SavedFormula::class.java).apply {
                this.id = id; this.title = title; this.author = author; runes = "%5Cu16A0"; description = "Gift"
                img = AppUtils.encodeToBase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            }
        }
    }

    private fun titles() = Realm.getDefaultInstance().use { db -> db.where(SavedFormula::class.java).findAll().map { it.title } }

    @Test
    fun listsStarredFormulasByTitleFoldsDeletesOpensAndRereadsOnResume() {
        answer("rf_api/get_latest_n.php", "[]")
        answer("rf_api/get_cat_n.php", "[]")
        // Beta is stored before Alpha, so the order on screen comes from sorting, not insertion.
        star(2, "Beta")
        star(1, "Alpha", author = "")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.bottomBar.selectedItemId = R.id.action_tab_saved
        val list = activity.supportFragmentManager.fragments.filterIsInstance<TabSavedFragment>().single().view!!.recyclerView
        assertEquals("Alpha", list.text(0, R.id.formulaTitle))
        assertEquals("Beta", list.text(1, R.id.formulaTitle))
        assertEquals("\u16A0", list.text(0, R.id.textRunes))
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.textAuthor).visibility)
        assertNotNull((list.row(0).findViewById<ImageView>(R.id.formulaImage).drawable as BitmapDrawable).bitmap)

        val details = list.row(0).findViewById<View>(R.id.bottomLayout)
        // Tapping a row shows its bottom details, and tapping again hides them.
        list.row(0).performClick()
        assertEquals(View.VISIBLE, details.visibility)
        list.row(0).performClick()
        assertEquals(View.GONE, details.visibility)

        // Two clicks on the delete button remove Alpha from Realm and from the list.
        list.row(0).findViewById<View>(R.id.buttonDelete).apply { performClick(); performClick() }
        assertEquals(listOf("Beta"), titles())
        assertEquals(1, list.adapter!!.itemCount)

        // Waits, through row, until position 0 is laid out again after the deletion.
        list.text(0, R.id.formulaTitle)
        list.row(0).findViewById<View>(R.id.buttonOnline).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FormulaActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("formulaId", 0))

        formula()
        // Starring formula 4 after its picture loads adds "Shield" to Realm. Pausing and resuming
        // the main screen makes the list reread it, placing it after Beta.
        val formula = openFormula().loaded()
        formula.onOptionsItemSelected(formula.menuSave)
        controller.pause().resume()
        assertEquals("Shield \u16C9", list.text(1, R.id.formulaTitle))
        // Both remaining rows show their author, Erik.
        assertEquals(listOf("Erik", "Erik"), (0..1).map { list.row(it).findViewById<View>(R.id.textAuthor) }
            .filter { it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() })
    }
}
