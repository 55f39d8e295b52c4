/*
 * Shows the formulas of one category as a list that loads more pages as the user scrolls. Each
 * page is requested through TranslateHelper at offset startFrom and appended to
 * FormulaListAdapter. The adapter's load-more callback asks for the next page until an empty page
 * comes back. Tapping a formula opens FormulaActivity with its id, sometimes after an interstitial
 * ad gated by the shared AppUtils.willShowAds flag. A failed request swaps the list for an error
 * layout whose retry button asks for the same page again.
 */
package com.ixdatix

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.ixdatix.Adapters.FormulaListAdapter
import com.ixdatix.Models.ListRowModel
import com.ixdatix.Utils.AppUtils
import com.ixdatix.Utils.TranslateHelper
import kotlinx.android.synthetic.main.activity_formulas_in_category.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormulasInCategoryActivity : AppCompatActivity() {

    /**
     * Read from the "category" extra in onCreate; it is 0 when the extra is missing.
     */
    var categoryId = 0

    lateinit var adapter: FormulaListAdapter

    /**
     * Offset of the next page to request. It grows by 30 after every response that has a body, so
     * requests go 0, 30, 60 and so on.
     */
    var startFrom = 0

    lateinit var interstitialAd: InterstitialAd

    /**
     * Turns false once a page arrives empty, and from then on load-more requests are ignored.
     */
    var moreItemsAvailable = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_formulas_in_category)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra("title")

        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        interstitialAd.loadAd(AdRequest.Builder().build())

        categoryId = intent.getIntExtra("category", 0)

        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter = FormulaListAdapter(recyclerView)

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val divider = ContextCompat.getDrawable(this, R.drawable.divider)
        // The !! throws if the divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(divider!!)
        recyclerView.addItemDecoration(dividerItemDecoration)

        recyclerView.adapter = adapter

        adapter.setOnLoadMoreListener(object : FormulaListAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                // Stops the list from requesting more pages past the end of the category.
                if (moreItemsAvailable) {
                    renderFormulasInCategory(categoryId)
                }
            }
        })


        adapter.setOnItemClickListener(object : FormulaListAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, title: String) {
                // Shows the ad only while the shared flag is on and the ad has finished loading,
                // and otherwise opens the formula at once.
                if (AppUtils.willShowAds && interstitialAd.isLoaded) {
                    interstitialAd.show()
                    // Open the formula once the interstitial ad has been closed
                    interstitialAd.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            // Clearing the flag means later taps open formulas directly.
                            // MainActivity turns the flag back on in its onCreate.
                            AppUtils.willShowAds = false
                            val intent = Intent(this@FormulasInCategoryActivity, FormulaActivity::class.java)
                            intent.putExtra("formulaId", id)
                            startActivity(intent)
                            super.onAdClosed()
                        }
                    }
                } else {
                    val intent = Intent(this@FormulasInCategoryActivity, FormulaActivity::class.java)
                    intent.putExtra("formulaId", id)
                    startActivity(intent)
                }
            }
        })

        // The retry uses the current startFrom, so it fetches the page that failed rather than
        // starting over from zero.
        buttonRetry.setOnClickListener {
            renderFormulasInCategory(categoryId)
            errorLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        renderFormulasInCategory(categoryId)
    }

    fun renderFormulasInCategory(categoryId: Int) {
        loadingLayout?.visibility = View.VISIBLE
        // startFrom changes only after a response arrives, so a second call made before then asks
        // for the same offset.
        TranslateHelper.getFormulasInCategory(this, categoryId, startFrom).enqueue(object : Callback<List<ListRowModel>> {
            override fun onResponse(call: Call<List<ListRowModel>>, response: Response<List<ListRowModel>>) {
                response.body()?.let {
                    // New rows are appended before the offset moves. After the first page, for
                    // example, startFrom is 30.
                    adapter.addData(it)
                    startFrom += 30
                    adapter.setLoading(false)

                    // An empty page marks the end, but it still advances startFrom by 30.
                    if (it.isEmpty()) {
                        moreItemsAvailable = false
                    }
                    loadingLayout?.visibility = View.GONE
                } ?: onFailure(call, Throwable("HTTP ${response.code()}"))
            }

            // startFrom is left unchanged here, so the retry button asks for the same offset
            // again.
            override fun onFailure(call: Call<List<ListRowModel>>, t: Throwable) {
                Log.d("Error ", t.localizedMessage)
                errorLayout?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE
                loadingLayout?.visibility = View.GONE
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The Up arrow closes this screen, and the item is still passed to the superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
