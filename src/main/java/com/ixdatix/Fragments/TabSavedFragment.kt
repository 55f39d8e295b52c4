/*
 * Lists the formulas saved in the local Realm database, sorted by title. One Realm instance is
 * opened in onCreate, used for each query while the fragment lives and closed in onDestroy, so the
 * view callbacks rely on onCreate having run first. The query runs again on every resume, so the
 * list picks up changes to saved formulas made while the fragment was paused.
 */
package com.ixdatix.Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixdatix.Adapters.SavedListAdapter
import com.ixdatix.Models.SavedFormula
import com.ixdatix.R

import io.realm.Realm

import kotlinx.android.synthetic.main.tab_saved_fragment.view.*

class TabSavedFragment : Fragment() {
    lateinit var db: Realm
    // Created with the fragment, so the same adapter is reused when the view is rebuilt.
    val adapter = SavedListAdapter()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = Realm.getDefaultInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.tab_saved_fragment, container, false)


        //setup and populate list of saved formulas
        view.recyclerView.layoutManager = LinearLayoutManager(context)
        view.recyclerView.adapter = adapter
        val itemDecor = DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL)

        itemDecor.setDrawable(ContextCompat.getDrawable(view.context, R.drawable.divider)!!)
        view.recyclerView.addItemDecoration(itemDecor)
        // Sorted by the title field in Realm's default ascending order.
        val result = db.where(SavedFormula::class.java).findAll().sort("title")
        adapter.swapData(result)

        return view
    }

    override fun onResume() {
        super.onResume()
        Log.d("onResume", "called")
        val result = db.where(SavedFormula::class.java).findAll().sort("title")
        adapter.swapData(result)
    }

    override fun onDestroy() {
        db.close()
        super.onDestroy()
    }
}
