/*
 * Shows one formula fetched from the server by the id passed in the intent, lets the user star it
 * into a local Realm copy, share it, and post a comment. onCreate reads stored preferences and
 * starts the fetch, and the asynchronous callback fills the views and sets fetchedFormula. The
 * save and share menu actions only do anything once that field is set. Text from the server is
 * URL-decoded and then Java-unescaped before display, while outgoing comment text is Java-escaped
 * before sending.
 */
package com.ixdatix

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.support.transition.Fade
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.ixdatix.Models.FormulaModel
import com.ixdatix.Models.SavedFormula
import com.ixdatix.Models.SendCommentResponse
import com.ixdatix.Utils.AppUtils.Companion.SHARED_AUTHOR_NAME
import com.ixdatix.Utils.AppUtils.Companion.SHARED_PREFS_NAME
import com.ixdatix.Utils.AppUtils.Companion.SHARED_SHOW_RULES
import com.ixdatix.Utils.AppUtils.Companion.createRulesDialog
import com.ixdatix.Utils.AppUtils.Companion.encodeToBase64
import com.ixdatix.Utils.AppUtils.Companion.hideViews
import com.ixdatix.Utils.AppUtils.Companion.makeToasts
import com.ixdatix.Utils.AppUtils.Companion.shareImage
import com.ixdatix.Utils.AppUtils.Companion.showViews
import com.ixdatix.Utils.TranslateHelper
import com.squareup.picasso.Picasso

import io.realm.Realm

import java.net.URLDecoder
import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_formula.*
import kotlinx.android.synthetic.main.comment_message_layout.view.*

import org.apache.commons.text.StringEscapeUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FormulaActivity : AppCompatActivity() {
    /**
     * Stays null until renderFormula gets a non-null body, and the save and share actions check
     * it.
     */
    var fetchedFormula: FormulaModel? = null
    var menuSave: MenuItem? = null
    /**
     * Mirrors whether a SavedFormula row with this id exists. onCreateOptionsMenu sets it and each
     * save/delete toggle flips it.
     */
    var isSaved = false
    private var showRules = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_formula)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()

        adView.loadAd(AdRequest.Builder().build())

        // Defaults to true, so the rules dialog appears unless a false value has been stored under
        // SHARED_SHOW_RULES.
        showRules = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SHARED_SHOW_RULES, true)
        val lastEnteredName = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString(SHARED_AUTHOR_NAME, null)
        // Once a comment has been posted, the name is filled in and the field is disabled, so the
        // same author name is reused.
        lastEnteredName?.let {
            addCommentAuthor.setText(it, TextView.BufferType.EDITABLE)
            addCommentAuthor.setTextColor(Color.BLACK)
            addCommentAuthor.isEnabled = false
        }

        // A missing extra gives id 0, which is still sent to the server and used for the Realm
        // lookups.
        val formulaId = intent.getIntExtra("formulaId", 0)

        renderFormula(formulaId)

        // The dialog opens on every focus gain while showRules is true, not just the first time.
        addCommentAuthor.setOnFocusChangeListener { _, hasFocus ->
            if (showRules && hasFocus) {
                createRulesDialog(this)
            }
        }

        addCommentButton.setOnClickListener {
            val author = addCommentAuthor.text.toString()
            val commentText = addCommentText.text.toString()

            // Whitespace-only input counts as empty, but the untrimmed strings are what get
            // posted.
            if (author.trim().isNotEmpty() && commentText.trim().isNotEmpty()) {
                postCommentToServer(formulaId, author, commentText)
            } else {
                Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun renderFormula(formulaId: Int) {
        TranslateHelper.getFormula(this, formulaId).enqueue(object : Callback<FormulaModel> {
            override fun onFailure(call: Call<FormulaModel>, t: Throwable) {
                Log.d("Error ", t.localizedMessage)
                makeToasts(getString(R.string.error_internet), this@FormulaActivity)
            }

            override fun onResponse(call: Call<FormulaModel>, response: Response<FormulaModel>) {
                // A null body, for example from an error status, is handled as a failure.
                response.body()?.let {
                    fetchedFormula = it
                    supportActionBar?.show()

                    val decodedTitle = URLDecoder.decode(it.title, "UTF-8")
                    supportActionBar?.title = StringEscapeUtils.unescapeJava(decodedTitle)

                    // The placeholder stays in the ImageView until Picasso delivers the bitmap,
                    // which is later read back when saving.
                    Picasso.with(this@FormulaActivity).load(it.img).placeholder(ColorDrawable(Color.LTGRAY))
                        .into(findViewById<ImageView>(R.id.formulaImage))

                    // A blank author or rune string hides its TextView instead of showing empty
                    // text.
                    if (!it.author.isBlank()) {
                        val decodedAuthorName = URLDecoder.decode(it.author, "UTF-8")
                        textAuthor.text = StringEscapeUtils.unescapeJava(decodedAuthorName)
                    } else {
                        textAuthor.visibility = View.GONE
                    }

                    if (!it.runes.isBlank()) {
                        val decodedRuneLetters = URLDecoder.decode(it.runes, "UTF-8")
                        textRunes.text = StringEscapeUtils.unescapeJava(decodedRuneLetters)
                    } else {
                        textRunes.visibility = View.GONE
                    }

                    val decodedDescription = URLDecoder.decode(it.description.replace("%0A", "\n", true), "UTF-8")
                    textDescription.text = StringEscapeUtils.unescapeJava(decodedDescription)

                    // Server comments are appended in list order, and the section stays hidden
                    // when there are none.
                    if (it.comments.isNotEmpty()) {
                        commentsLayout.visibility = View.VISIBLE
                        it.comments.forEach {
                            addCommentView(it.author, it.message)
                        }
                    }

                    // The comment form only appears after a formula has loaded.
                    loadingLayout.visibility = View.GONE
                    addCommentLayout.visibility = View.VISIBLE
                } ?: onFailure(call, Throwable("HTTP ${response.code()}"))
            }
        })
    }

    /**
     * The star icon comes from whether Realm already holds a SavedFormula with this intent's id.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.formula_activity_menu, menu)
        menuSave = menu?.findItem(R.id.action_save_delete)

        // use closes the Realm instance when the block ends, so no Realm results are kept outside
        // it.
        Realm.getDefaultInstance().use {
            val r = it.where(SavedFormula::class.java).equalTo("id", intent.getIntExtra("formulaId", 0)).findAll()
            if (r.size > 0) {
                menuSave?.setIcon(R.drawable.ic_star)
                isSaved = true
            } else {
                menuSave?.setIcon(R.drawable.ic_star_outline)
                isSaved = false
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
            R.id.action_save_delete -> {

                // Before the fetch completes, tapping the star does nothing.
                if (fetchedFormula != null) {
                    Realm.getDefaultInstance().use {
                        if (isSaved) {
                            // Every row with this id is deleted, so duplicates are cleared as
                            // well.
                            val r = it.where(SavedFormula::class.java).equalTo("id", intent.getIntExtra("formulaId", 0)).findAll()
                            it.executeTransaction {
                                r.deleteAllFromRealm()
                            }
                            item?.setIcon(R.drawable.ic_star_outline)
                            isSaved = false
                        } else {
                            // createObject sets none of the fields, so each one is copied from
                            // fetchedFormula inside the same transaction. The image is stored as a
                            // Base64 string of the displayed bitmap rather than the URL.
                            it.executeTransaction {
                                val savedFormula = it.createObject(SavedFormula::class.java)
                                fetchedFormula?.let {
                                    savedFormula.id = it.id
                                    savedFormula.title = it.title
                                    savedFormula.runes = it.runes
                                    savedFormula.author = it.author
                                    savedFormula.description = it.description
                                }
                                // While the ImageView still holds the grey ColorDrawable placeholder,
                                // the picture is stored empty.
                                val img: ImageView = findViewById(R.id.formulaImage)
                                savedFormula.img = (img.drawable as? BitmapDrawable)?.let { encodeToBase64(it.bitmap) } ?: ""
                            }
                            item?.setIcon(R.drawable.ic_star)
                            isSaved = true
                        }
                    }
                }
            }
            R.id.action_share -> {
                fetchedFormula?.let {
                    // The share title is the decoded action bar title, and the literal "null" is
                    // used if there is none.
                    shareImage(it.img, supportActionBar?.title?.toString() ?: "null", this)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Server values are URL-decoded and Java-unescaped the same way as the formula fields. The row
     * is inflated without a parent and then appended to commentsLayout.
     */
    fun addCommentView(author: String, message: String) {
        val layout = layoutInflater.inflate(R.layout.comment_message_layout, null, false)
        val decodedAuthorName = URLDecoder.decode(author, "UTF-8")
        layout.commentAuthor.text = StringEscapeUtils.unescapeJava(decodedAuthorName)
        val decodedMessage = URLDecoder.decode(message.replace("%0A", "\n", true), "UTF-8")
        layout.commentText.text = StringEscapeUtils.unescapeJava(decodedMessage)
        commentsLayout.addView(layout)
    }

    private fun postCommentToServer(formulaId: Int, author: String, commentText: String) {
        hideViews(arrayOf(addCommentButton))
        showViews(arrayOf(addCommentProgress))

        val authorName = StringEscapeUtils.escapeJava(author)
        val message = StringEscapeUtils.escapeJava(commentText)
        // The ANDROID_ID is sent along with every comment.
        val deviceId =  Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // The button is hidden and the spinner shown first. Only the failure path restores them,
        // because success removes the whole form.
        TranslateHelper.postComm(this, formulaId, authorName, message, deviceId).enqueue(object : Callback<SendCommentResponse> {
            override fun onFailure(call: Call<SendCommentResponse>, t: Throwable) {
                Log.d("Error ", t.localizedMessage)
                makeToasts(getString(R.string.error_internet), this@FormulaActivity)

                hideViews(arrayOf(addCommentProgress))
                showViews(arrayOf(addCommentButton))
            }

            override fun onResponse(call: Call<SendCommentResponse>, response: Response<SendCommentResponse>) {
                // onResponse runs for any HTTP status, so an error status is handled as a failure.
                // The stored name is the raw text, not the escaped one.
                if (!response.isSuccessful) return onFailure(call, Throwable("HTTP ${response.code()}"))
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(SHARED_AUTHOR_NAME, author).apply()
                // The transition is started before the visibility changes, so the new comment and
                // the hidden form fade.
                TransitionManager.beginDelayedTransition(formulaScrollView, Fade())
                commentsLayout.visibility = View.VISIBLE
                addCommentView(URLEncoder.encode(authorName, "UTF-8"), URLEncoder.encode(message, "UTF-8"))
                addCommentLayout.visibility = View.GONE
            }
        })
    }
}
