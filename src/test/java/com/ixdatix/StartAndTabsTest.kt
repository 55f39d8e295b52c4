/*
 * Checks the main screen's wiring: the application class, three pager pages kept in step with the
 * bottom bar both ways, and the add action opening the formula form.
 */
package com.ixdatix

import android.support.v4.view.ViewPager
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class StartAndTabsTest : ServerTest() {
    @Test
    fun threeTabsFollowTheBottomBarBothWaysAndAddOpensTheForm() {
        answer("rf_api/get_latest_n.php", "[]")
        answer("rf_api/get_cat_n.php", "[]")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AppMain::class.java, activity.application.javaClass)
        val pager: ViewPager = activity.viewPager
        assertEquals(3, pager.adapter!!.count)

        activity.bottomBar.selectedItemId = R.id.action_tab_saved
        assertEquals(2, pager.currentItem)
        // Moving the pager to page 1 must select the explore item, the reverse of the bar-to-pager
        // direction above.
        pager.currentItem = 1
        assertEquals(R.id.action_tab_explore, activity.bottomBar.selectedItemId)
        activity.bottomBar.selectedItemId = R.id.action_tab_new
        assertEquals(0, pager.currentItem)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_add))
        assertEquals(AddFormulaActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
