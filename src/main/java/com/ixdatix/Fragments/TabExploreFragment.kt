/*
 * Shows the formula categories fetched from the server as a list, and opens the formulas of a
 * category when one is tapped. onCreateView builds the list and its handlers, then starts the
 * first load. loadCategories fetches the categories asynchronously; on success it fills the
 * adapter and replaces the category copy stored in Realm. Failures, including HTTP errors, swap
 * the list for an error layout whose retry button starts another load.
 */
package com.ixdatix.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixdatix.Adapters.CatListAdapter
import com.ixdatix.FormulasInCategoryActivity
import com.ixdatix.Models.ListRowCatModel
import com.ixdatix.Models.SavedCategories
import com.ixdatix.R
import com.ixdatix.Utils.RecyclerDivider
import com.ixdatix.Utils.TranslateHelper

import io.realm.Realm

import kotlinx.android.synthetic.main.tab_explore_fragment.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TabExploreFragment : Fragment() {
    lateinit var adapter: CatListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null root the attach flag has no effect, so the inflated layout is returned
        // unattached for the fragment manager to add.
        val view = inflater.inflate(R.layout.tab_explore_fragment, null, true)

        //setup and populate list of categories
        view.recyclerView.layoutManager = LinearLayoutManager(view.context)
        view.recyclerView.addItemDecoration(RecyclerDivider(view.context))
        adapter = CatListAdapter()
        view.recyclerView.adapter = adapter

        // The load is only queued here, so the list is shown at once; a second failure brings the
        // error layout back.
        view.buttonRetry.setOnClickListener {
            loadCategories()
            view.errorLayout.visibility = View.GONE
            view.recyclerView.visibility = View.VISIBLE
        }
        adapter.setOnItemClickListener(object : CatListAdapter.OnItemClickListener {
            override fun onClick(id: Int, title: String) {
                val intent = Intent(context, FormulasInCategoryActivity::class.java)
                intent.putExtra("category", id)
                intent.putExtra("title", title)
                context?.startActivity(intent)
            }

        })
        loadCategories()
        return view
    }

    /**
     * On failure or a missing body the error layout replaces the list; an empty body changes
     * nothing.
     */
    fun loadCategories() {
        TranslateHelper.getCategories(context).enqueue(object : Callback<List<ListRowCatModel>> {
            override fun onFailure(call: Call<List<ListRowCatModel>>?, t: Throwable?) {
                Log.d("Error ", t!!.localizedMessage)
                // If the fragment's view is gone by the time the callback arrives, these updates
                // are skipped.
                view?.errorLayout?.visibility = View.VISIBLE
                view?.recyclerView?.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<List<ListRowCatModel>>?,
                response: Response<List<ListRowCatModel>>?
            ) {
                // Retrofit gives no body for non-success codes, so a 500 reply ends in onFailure
                // with the message "HTTP 500". An empty list still clears the adapter and the
                // stored copy.
                response?.body()?.let { result ->
                    //update the list
                    adapter.swapData(result)

                    //collect the categories into a model and store it in Realm
                    val storable = SavedCategories()
                    for (category in result) {
                        storable.titles.add(category.title)
                        storable.ids.add(category.id)
                    }
                    Realm.getDefaultInstance().use { db ->
                        db.executeTransaction {
                            // Deleting first keeps a single SavedCategories object, holding only
                            // the latest list.
                            it.where(SavedCategories::class.java).findAll().deleteAllFromRealm()
                            it.insert(storable)
                        }
                    }
                } ?: onFailure(call, Throwable("HTTP ${response?.code()}"))
            }
        })
    }
}
