/*
 * Checks the categories tab. A dropped connection and a 500 both leave the error layout with its
 * retry button. A good answer is shown and stored in Realm sorted by title. Tapping a row opens
 * that category's list, and a later start replaces the stored categories rather than adding a
 * second row.
 */
package com.ixdatix

import android.view.View
import com.ixdatix.Fragments.TabExploreFragment
import com.ixdatix.Models.SavedCategories
import io.realm.Realm
import kotlinx.android.synthetic.main.tab_explore_fragment.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExploreTest : ServerTest() {
    private val categories = "rf_api/get_cat_n.php"

    private fun startExploreTab(): View {
        answer("rf_api/get_latest_n.php", "[]")
        // The New tab also loads on start, so its request is answered with an empty list.
        return startApp().supportFragmentManager.fragments.filterIsInstance<TabExploreFragment>().single().view!!
    }

    /**
     * Each stored SavedCategories row as its titles paired with its ids, in stored order.
     */
    private fun stored() = Realm.getDefaultInstance().use { db ->
        db.where(SavedCategories::class.java).findAll().map { it.titles.toList() to it.ids.toList() }
    }

    @Test
    fun failureShowsRetryThenCategoriesAreSortedStoredOnceAndOpenOnTap() {
        failing(categories)
        val tab = startExploreTab()
        waitFor { tab.errorLayout.visibility == View.VISIBLE }
        assertEquals(View.GONE, tab.recyclerView.visibility)
        serverError(categories)
        tab.buttonRetry.performClick()
        waitFor { tab.errorLayout.visibility == View.VISIBLE }

        answer(categories, """[{"_id":7,"title":"Love"},{"_id":3,"title":"Health"},{"_id":9,"title":"Protection"}]""")
        tab.buttonRetry.performClick()
        val list = tab.recyclerView
        assertEquals("Health", list.text(0, R.id.categoryTextView))
        assertEquals("Protection", list.text(2, R.id.categoryTextView))
        assertEquals(View.GONE, tab.errorLayout.visibility)
        // Ids follow their titles through the sort (Health 3, Love 7, Protection 9), all in a
        // single row.
        assertEquals(listOf(listOf("Health", "Love", "Protection") to listOf(3, 7, 9)), stored())

        list.row(1).performClick()
        val intent = shadowOf(tab.context as MainActivity).nextStartedActivity
        assertEquals(FormulasInCategoryActivity::class.java.name, intent.component!!.className)
        assertEquals(7, intent.getIntExtra("category", 0))
        assertEquals("Love", intent.getStringExtra("title"))

        answer(categories, """[{"_id":1,"title":"Luck"}]""")
        val again = startExploreTab()
        waitFor { again.recyclerView.adapter!!.itemCount == 1 }
        assertEquals(listOf(listOf("Luck") to listOf(1)), stored())
    }
}
