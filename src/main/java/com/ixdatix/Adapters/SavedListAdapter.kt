/*
 * Lists formulas saved in the local Realm database. Each row shows its decoded text and a Base64
 * image and expands when tapped. Binding a row decodes the title, author, runes and description,
 * and hides the author and runes lines when they are blank. The delete button removes matching
 * rows from Realm and then from the adapter's own list, because swapData copies the results into a
 * separate ArrayList that does not follow database changes. The online button opens
 * FormulaActivity for the same id.
 */
package com.ixdatix.Adapters

import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixdatix.FormulaActivity
import com.ixdatix.Models.SavedFormula
import com.ixdatix.R

import io.realm.Realm
import io.realm.RealmResults

import java.net.URLDecoder
import java.util.ArrayList

import org.apache.commons.text.StringEscapeUtils

class SavedListAdapter: RecyclerView.Adapter<SavedListAdapter.SavedViewHolder>() {
    private var data = ArrayList<SavedFormula>()

    inner class SavedViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(item: SavedFormula) {
            // The tap listener below captures this local value, so every bind starts the toggle at
            // collapsed.
            var isExpanded = false
            val titleUtf8 = URLDecoder.decode(item.title, "UTF-8")
            itemView.findViewById<TextView>(R.id.formulaTitle).text =
                    StringEscapeUtils.unescapeJava(titleUtf8)

            val authorUtf8 = URLDecoder.decode(item.author, "UTF-8")
            // Holders are recycled, so the other branch must make the view visible again after an
            // earlier blank author hid it.
            if (authorUtf8.isBlank()) {
                itemView.findViewById<TextView>(R.id.textAuthor).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.textAuthor).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.textAuthor).text =
                        StringEscapeUtils.unescapeJava(authorUtf8)
            }

            val runesUtf8 = URLDecoder.decode(item.runes, "UTF-8")
            if (runesUtf8.isBlank()) {
                itemView.findViewById<TextView>(R.id.textRunes).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.textRunes).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.textRunes).text =
                        StringEscapeUtils.unescapeJava(runesUtf8)
            }

            // The ignoreCase flag makes "%0a" match as well as "%0A".
            val descr = URLDecoder
                    .decode(item.description.replace("%0A", "\n", true), "UTF-8")
            itemView.findViewById<TextView>(R.id.textDescription).text =
                    StringEscapeUtils.unescapeJava(descr)

            //image
            val decodedBytes = Base64.decode(item.img, Base64.DEFAULT)
            val bitmap = BitmapFactory
                    .decodeByteArray(decodedBytes, 0, decodedBytes.size)

            itemView.findViewById<ImageView>(R.id.formulaImage).setImageBitmap(bitmap)

            //listeners
            itemView.setOnClickListener {
                if (isExpanded) {
                    itemView.findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.GONE
                    isExpanded = false
                } else {
                    itemView.findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.VISIBLE
                    isExpanded = true
                }
            }
            itemView.findViewById<Button>(R.id.buttonDelete).setOnClickListener {
                // The use block closes this Realm instance after the transaction, and every stored
                // row with this id is deleted.
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction { transactionRealm ->
                        transactionRealm.where(SavedFormula::class.java)
                                .equalTo("id", item.id)
                                .findAll()
                                .deleteAllFromRealm()
                    }
                }
                // This uses the position at click time, since earlier removals shift rows after
                // binding. A row already removed has no position, so a second tap changes nothing.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                data.removeAt(adapterPosition)
                // Only this row is announced as removed, so the rows after it move up with an
                // animation instead of the whole list being redrawn.
                notifyItemRemoved(adapterPosition)
            }

            itemView.findViewById<Button>(R.id.buttonOnline).setOnClickListener {
                val intent = Intent(itemView.context, FormulaActivity::class.java)
                // FormulaActivity receives the saved row's id under the key "formulaId".
                intent.putExtra("formulaId", item.id)
                itemView.context.startActivity(intent)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_saved_formula_view, parent, false)
        return SavedViewHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The results are copied into the list this adapter already holds, so the database and this
     * list must be kept in step by hand, as the delete button does.
     */
    fun swapData(data: RealmResults<SavedFormula> ) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addData(newData: List<SavedFormula>) {
        // With 3 rows held and 2 added, the new rows are announced as inserted at position 3 with
        // a count of 2.
        data.addAll(newData)
        notifyItemRangeInserted(data.size - newData.size, newData.size)
    }

    override fun onBindViewHolder(holder: SavedViewHolder, position: Int) {
        holder.bind(data[position])
    }

}
