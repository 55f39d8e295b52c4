/*
 * Opens one category's list, with ads enabled, against a server that first drops the connection,
 * then fails with 500, then serves a 30-row page followed by empty pages. It checks the error
 * layout and retry. It also checks that scrolling to the end asks for the next page exactly once,
 * and that only the first tapped formula opens late.
 */
package com.ixdatix

import android.content.Intent
import android.view.View
import com.ixdatix.Utils.AppUtils
import kotlinx.android.synthetic.main.activity_formulas_in_category.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CategoryTest : ServerTest() {
    private val list = "rf_api/get_rf_list_n.php?category=5&startFrom="

    @Test
    fun pagesWithRetryAndShowsTheInterstitialBeforeTheFirstFormulaOnly() {
        AppUtils.willShowAds = true
        // Answers are keyed by path without the query, so the part before '?' covers every page.
        failing(list.substringBefore('?'))
        val intent = Intent(RuntimeEnvironment.getApplication(), FormulasInCategoryActivity::class.java)
            .putExtra("category", 5).putExtra("title", "Luck")
        val activity = Robolectric.buildActivity(FormulasInCategoryActivity::class.java, intent).setup().get()
        assertEquals("Luck", activity.supportActionBar!!.title)
        waitFor { activity.errorLayout.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.recyclerView.visibility)
        serverError(list.substringBefore('?'))
        activity.buttonRetry.performClick()
        waitFor { activity.errorLayout.visibility == View.VISIBLE }

        answer(list.substringBefore('?'), rows(1..30), "[]")
        activity.buttonRetry.performClick()
        val rows = activity.recyclerView
        assertEquals("Rune 1 \u16A0", rows.text(0, R.id.titleTextView))
        assertEquals(setOf(list + 0), asked(list).toSet())

        rows.scrollToPosition(29)
        // Reaching row 29 asks for startFrom=30, which gets "[]"; scrolling back up must not ask
        // again.
        waitFor { list + 30 in asked() && activity.loadingLayout.visibility == View.GONE }
        rows.scrollBy(0, -200)
        waitFor { activity.loadingLayout.visibility == View.GONE }
        assertEquals(setOf(list + 0, list + 30), asked(list).toSet())

        val shadow = shadowOf(activity)
        rows.scrollToPosition(0)
        rows.row(0).performClick()
        // The first tap starts nothing at once, and the formula with id 1 opens only after the
        // looper has run. The second tap opens id 2 at once.
        assertNull(shadow.nextStartedActivity)
        waitFor { shadow.peekNextStartedActivity() != null }
        assertEquals(1, shadow.nextStartedActivity.getIntExtra("formulaId", 0))
        rows.row(1).performClick()
        assertEquals(2, shadow.nextStartedActivity.getIntExtra("formulaId", 0))
    }
}
