/*
 * Checks the New tab: paging through the latest formulas until an empty page, and pull-to-refresh
 * restarting from start=0 and replacing the list. It also checks opening a tapped formula, and the
 * error layout with retry after a dropped connection and a 500.
 */
package com.ixdatix

import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.ixdatix.Fragments.TabNewFragment
import kotlinx.android.synthetic.main.tab_new_fragment.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NewestTest : ServerTest() {
    private val latest = "rf_api/get_latest_n.php"

    private fun startNewTab(): View {
        // The Explore tab loads too, so its category request gets an empty list.
        answer("rf_api/get_cat_n.php", "[]")
        return startApp().supportFragmentManager.fragments.filterIsInstance<TabNewFragment>().single().view!!
    }

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh, doing what a
     * finished pull would without a touch gesture.
     */
    private fun pull(layout: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(layout).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }

    @Test
    fun pagesUntilAnEmptyPageRefreshesFromZeroAndOpensTheTappedFormula() {
        answer(latest, rows(1..30), "[]")
        val tab = startNewTab()
        val list = tab.recyclerView
        assertEquals("Rune 1 \u16A0", list.text(0, R.id.titleTextView))

        list.scrollToPosition(29)
        // Row 29 is the last of the first page, so the next page is asked for from 30. It comes
        // back empty, leaving 30 rows and no third page.
        waitFor { "$latest?start=30" in asked() && !tab.swipeRefreshLayout.isRefreshing }
        list.scrollBy(0, -200)
        waitFor { !tab.swipeRefreshLayout.isRefreshing }
        assertEquals(30, list.adapter!!.itemCount)
        assertEquals(listOf("$latest?start=0", "$latest?start=30"), asked(latest))

        answer(latest, rows(101..102), "[]")
        pull(tab.swipeRefreshLayout)
        waitFor { list.adapter!!.itemCount == 2 }
        // The refresh is the third latest request and starts from 0 again; its two rows replace
        // the thirty.
        assertEquals("$latest?start=0", asked(latest)[2])
        assertEquals("Rune 101 \u16A0", list.text(0, R.id.titleTextView))

        list.row(1).performClick()
        val intent = shadowOf(tab.context as MainActivity).nextStartedActivity
        assertEquals(FormulaActivity::class.java.name, intent.component!!.className)
        assertEquals(102, intent.getIntExtra("formulaId", 0))
    }

    @Test
    fun aFailedRequestShowsTheErrorLayoutAndRetryAsksAgain() {
        failing(latest)
        val tab = startNewTab()
        waitFor { tab.errorLayout.visibility == View.VISIBLE }
        assertEquals(View.GONE, tab.recyclerView.visibility)
        serverError(latest)
        tab.buttonRetry.performClick()
        waitFor { tab.errorLayout.visibility == View.VISIBLE }

        answer(latest, rows(1..3), "[]")
        tab.buttonRetry.performClick()
        waitFor { tab.recyclerView.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, tab.errorLayout.visibility)
        assertEquals(View.VISIBLE, tab.recyclerView.visibility)
    }
}
