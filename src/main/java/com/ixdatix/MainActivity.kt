/*
 * Hosts three tab fragments in a ViewPager kept in step with a bottom navigation bar. Swiping
 * checks the matching menu item, and tapping an item moves the pager. On creation it turns the
 * shared interstitial flag back on and loads the banner ad. The options menu opens
 * AddFormulaActivity.
 */
package com.ixdatix

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.google.android.gms.ads.AdRequest
import com.ixdatix.Adapters.ViewPagerAdapter
import com.ixdatix.Fragments.TabExploreFragment
import com.ixdatix.Fragments.TabNewFragment
import com.ixdatix.Fragments.TabSavedFragment
import com.ixdatix.Utils.AppUtils
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setUpViewPagerAndNavigation()

        // Turns the flag back on each time this activity is created. This allows
        // FormulasInCategoryActivity to show one interstitial before opening a formula.
        AppUtils.willShowAds = true
        adView.loadAd(AdRequest.Builder().build())
    }

    private fun setUpViewPagerAndNavigation() {
        // The order here sets the page indices: 0 is new, 1 is explore and 2 is saved. The
        // navigation listener below depends on these numbers.
        val fragments = ArrayList<Fragment>()
        fragments.add(TabNewFragment())
        fragments.add(TabExploreFragment())
        fragments.add(TabSavedFragment())
        viewPager.adapter = ViewPagerAdapter(supportFragmentManager, fragments)
        viewPager.addOnPageChangeListener(object:ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {}

            override fun onPageSelected(position: Int) {
                // The page position indexes the menu directly, so the bottomBar items must be in
                // the same order as the fragments.
                bottomBar.menu.getItem(position).isChecked = true
            }

        })
        bottomBar.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Returning true marks the tapped item as selected, while false for an unknown id
                // leaves the selection as it was.
                return when (item.itemId){
                    R.id.action_tab_explore -> {
                        // Moving the pager also fires onPageSelected, which checks the same menu
                        // item again.
                        viewPager.setCurrentItem(1, true)
                        true
                    }
                    R.id.action_tab_new -> {
                        viewPager.setCurrentItem(0, true)
                        true
                    }
                    R.id.action_tab_saved -> {
                        viewPager.setCurrentItem(2, true)
                        true
                    }
                    else -> {
                        false
                    }
                }
            }

        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            // Only the add action is handled here, and every item still goes on to the superclass.
            R.id.action_add -> {
                val intent = Intent(this, AddFormulaActivity::class.java)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
