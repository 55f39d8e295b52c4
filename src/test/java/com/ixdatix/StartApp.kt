/*
 * Builds MainActivity under Robolectric with a fixed device id and takes the RecyclerView of the
 * one TabNewFragment and the one TabExploreFragment. After passing waitFor the condition that both
 * lists have rows, it prints the bottom bar's titles and then each list's rows under the first two
 * titles.
 */
package com.ixdatix

import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.ixdatix.Fragments.TabExploreFragment
import com.ixdatix.Fragments.TabNewFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Not a test: starts the app in its host (Robolectric) against the server at base_api_url, as
 * Android starts it, and prints what the screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Reads only the rows currently laid out as children, not every adapter item. A row that is
     * not itself a TextView must contain titleTextView.
     */
    private fun RecyclerView.texts() = (0 until childCount).map { getChildAt(it) }
        .map { row -> (row as? TextView ?: row.findViewById(R.id.titleTextView)).text }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() throws unless exactly one fragment of each type is attached, and !! fails if
        // that fragment has no view.
        val lists = activity.supportFragmentManager.fragments.let { fragments ->
            listOf(fragments.filterIsInstance<TabNewFragment>().single(), fragments.filterIsInstance<TabExploreFragment>().single())
        }.map { it.view!!.findViewById<RecyclerView>(R.id.recyclerView) }
        waitFor { lists.all { it.childCount > 0 } }

        val menu = activity.bottomBar.menu
        println("Tabs: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        println("${menu.getItem(0).title}:")
        lists[0].texts().forEach { println("  $it") }
        println("${menu.getItem(1).title}:")
        lists[1].texts().forEach { println("  $it") }
    }
}
