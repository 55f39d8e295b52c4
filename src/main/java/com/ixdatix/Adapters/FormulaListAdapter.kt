/*
 * Shows pages of formula rows with titles and remote images, and asks its owner for more rows as
 * the user nears the end of the list. A scroll listener added in init watches the last visible
 * row. When it comes within five rows of the end, the listener calls onLoadMore and sets
 * isLoading, which blocks further requests until the owner calls setLoading(false). New pages are
 * appended through addData, and a whole list is replaced through swapData or reloadData.
 */
package com.ixdatix.Adapters

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ixdatix.Models.ListRowModel
import com.ixdatix.R
import com.squareup.picasso.Picasso

import java.net.URLDecoder
import java.util.ArrayList

import org.apache.commons.text.StringEscapeUtils

/**
 * The RecyclerView must already have a LinearLayoutManager, because init casts to one and throws
 * otherwise.
 */
class FormulaListAdapter(val recyclerView: RecyclerView): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data: ArrayList<ListRowModel> = ArrayList()
    /**
     * Starts as true, so nothing is requested until the owner calls setLoading(false).
     */
    private var isLoading: Boolean = true

    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var onItemClickListener: OnItemClickListener? = null

    fun setLoading(loading: Boolean) { isLoading = loading }
    fun setOnLoadMoreListener(listener: OnLoadMoreListener) { onLoadMoreListener = listener }
    fun setOnItemClickListener(listener: OnItemClickListener) { onItemClickListener = listener }

    init {
        val linearLayoutManager: LinearLayoutManager =
                (recyclerView.layoutManager as LinearLayoutManager)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!isLoading) {
                    // With 20 items and the last visible row at position 15, 20 <= 15 + 5 holds
                    // and a load is requested.
                    if ( linearLayoutManager.itemCount <=
                            (linearLayoutManager.findLastVisibleItemPosition() + 5)
                    ) {
                        // End has been reached
                        onLoadMoreListener?.onLoadMore()
                        // Onscrolled fires many times while the user scrolls, so this flag stops
                        // repeat requests until the owner clears it.
                        isLoading = true
                    }
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_formula_view, parent, false)
        return FormulaListHolder(v)
    }

    inner class FormulaListHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(item: ListRowModel) {
            val titleUtf8 = URLDecoder.decode(item.title, "UTF-8")

            itemView.findViewById<TextView>(R.id.titleTextView).text =
                    StringEscapeUtils.unescapeJava(titleUtf8)
            //image
            val image = itemView.findViewById<ImageView>(R.id.listImageView)
            Picasso.with(itemView.context)
                    .load(item.img)
                    .placeholder(ColorDrawable(Color.LTGRAY))
                    .into(image)

            itemView.setOnClickListener {
                // The listener gets the raw title and not the decoded text that is shown.
                onItemClickListener?.onItemClick(item.id, item.title)
            }
        }

    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun swapData(data: ArrayList<ListRowModel>) {
        // Keeps the caller's list object, whereas reloadData copies the rows into the list already
        // held.
        this.data = data
        notifyDataSetChanged()
    }

    fun reloadData(data: List<ListRowModel> ) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addData(newData: List<ListRowModel>) {
        data.addAll(newData)
        // If 10 rows are held and 5 are added, the size becomes 15, and the rows are announced as
        // inserted at 10 with a count of 5.
        notifyItemRangeInserted(data.size - newData.size, newData.size)
    }

    /**
     * The cast holds because onCreateViewHolder creates only FormulaListHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FormulaListHolder).bind(data[position])
    }

    //interface
    interface OnLoadMoreListener {
        fun onLoadMore()
    }
    interface OnItemClickListener {
        fun onItemClick(id: Int, title: String)
    }
}
