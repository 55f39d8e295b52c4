/*
 * Shows a list of category titles in a RecyclerView and reports which one was tapped. The owner
 * registers a click listener and passes lists through swapData, which sorts them by title, stores
 * them and redraws the whole list. Each row's click handler reads the listener when the row is
 * tapped, so a listener set after binding still receives the taps.
 */
package com.ixdatix.Adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixdatix.Models.ListRowCatModel
import com.ixdatix.R

import java.util.ArrayList
import java.util.Collections

class CatListAdapter: RecyclerView.Adapter<CatListAdapter.CatListViewHolder>() {

    /**
     * Holds the list passed to swapData itself, so later changes the caller makes to it show up
     * only on the next redraw.
     */
    private var data: List<ListRowCatModel> = ArrayList()
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) { onItemClickListener = listener }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatListViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_cat_view, parent, false)
        return CatListViewHolder(v)
    }

    inner class CatListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(item: ListRowCatModel) {
            itemView.findViewById<TextView>(R.id.categoryTextView).text = item.title
            itemView.setOnClickListener {
                onItemClickListener?.onClick(item.id, item.title)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: CatListViewHolder, position: Int) {
        holder.bind(data[position])
    }

    /**
     * The caller's list is reordered, so it must be mutable. String.compareTo sorts by character
     * code, so "Zebra" comes before "apple".
     */
    fun swapData(data: List<ListRowCatModel>) {
        // sorts the given list in place by title
        Collections.sort(data, Comparator {
                ll: ListRowCatModel, rr: ListRowCatModel -> ll.title.compareTo(rr.title)
            })
        this.data = data
        notifyDataSetChanged()
    }

    //interface
    interface OnItemClickListener {
        /**
         * Receives the tapped row's id and its title as stored, with nothing decoded.
         */
        fun onClick(id: Int, title: String)
    }

}
