/*
 * Shows the latest formulas in pages fetched from the server, loading the next page when the
 * adapter asks for more. startFrom holds the offset of the next request and moves up by 30 after
 * each page that arrives. moreItemsAvailable turns off further paging once a page comes back
 * empty. Pull to refresh resets both and reloads from offset 0. A failure hides the list behind an
 * error layout whose retry repeats the request at the same offset.
 */
package com.ixdatix.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixdatix.Adapters.FormulaListAdapter
import com.ixdatix.FormulaActivity
import com.ixdatix.Models.ListRowModel
import com.ixdatix.R
import com.ixdatix.Utils.RecyclerDivider
import com.ixdatix.Utils.TranslateHelper

import kotlinx.android.synthetic.main.tab_new_fragment.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TabNewFragment : Fragment() {
    lateinit var adapter: FormulaListAdapter
    var startFrom = 0
    var moreItemsAvailable = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A recreated view starts paging from the first page again.
        startFrom = 0

        //populate the list of latest formulas
        val view = inflater.inflate(R.layout.tab_new_fragment, null, false)
        view.recyclerView.layoutManager = LinearLayoutManager(view.context)
        view.recyclerView.addItemDecoration(RecyclerDivider(view.context))
        adapter = FormulaListAdapter(view.recyclerView)
        view.recyclerView.adapter = adapter
        loadMore(startFrom)
        adapter.setOnLoadMoreListener(object : FormulaListAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                // After an empty page the request is no longer made, until a refresh sets the flag
                // back.
                if (moreItemsAvailable) loadMore(startFrom)
            }
        })
        adapter.setOnItemClickListener(object : FormulaListAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, title: String) {
                val intent = Intent(context, FormulaActivity::class.java)
                intent.putExtra("formulaId", id)
                startActivity(intent)
            }
        })

        view.buttonRetry.setOnClickListener {
            loadMore(startFrom)

            view.errorLayout.visibility = View.GONE
            view.recyclerView.visibility = View.VISIBLE
        }

        //setup the swipeToRefresh
        view.swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                startFrom = 0
                moreItemsAvailable = true
                // The refresh flag makes the response replace the list through reloadData instead
                // of appending with addData.
                loadMore(startFrom, refresh = true)
            }
        })
        return view
    }

    fun loadMore(start: Int, refresh: Boolean = false) {
        view?.swipeRefreshLayout?.isRefreshing = true
        adapter.setLoading(true)
        TranslateHelper.getLatest(context, start).enqueue(object : Callback<List<ListRowModel>> {
            override fun onFailure(call: Call<List<ListRowModel>>?, t: Throwable?) {
                Log.d("Error ", t!!.localizedMessage)
                view?.errorLayout?.visibility = View.VISIBLE
                view?.recyclerView?.visibility = View.GONE
                view?.swipeRefreshLayout?.isRefreshing = false
            }

            override fun onResponse(call: Call<List<ListRowModel>>?, response: Response<List<ListRowModel>>?) {
                response?.body()?.let { result ->
                    if (refresh) adapter.reloadData(result)
                    else adapter.addData(result)
                    // The next offset comes from the offset requested, not the item count: a page
                    // asked for at 30 sets startFrom to 60 even if it held fewer items.
                    startFrom = start + 30
                    adapter.setLoading(false)

                    // Example: the pages at 0 and 30 fill and the page at 60 is empty, so
                    // startFrom becomes 90 and later onLoadMore calls do nothing.
                    if (result.isEmpty()) moreItemsAvailable = false
                } ?: onFailure(call, Throwable("HTTP ${response?.code()}"))
                view?.swipeRefreshLayout?.isRefreshing = false
            }
        })
    }
}
