/*
 * Collects a new formula from a form and uploads it: title, author, runes, description, a category
 * picked from a spinner, and an image chosen from the gallery. The spinner is filled from
 * categories stored in Realm, plus a trailing hint entry that the adapter hides, and picking an
 * item writes selectedCategory. Tapping the image first asks for storage read permission if
 * needed, then opens the picker, whose result sets picturePath. The send menu item posts only when
 * the required fields, category and picture are all set, and it stays hidden while the request is
 * in flight.
 */
package com.ixdatix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.ixdatix.Models.ListRowCatModel
import com.ixdatix.Models.SavedCategories
import com.ixdatix.Models.SendCommentResponse
import com.ixdatix.Utils.AppUtils
import com.ixdatix.Utils.TranslateHelper

import io.realm.Realm

import java.io.File

import kotlinx.android.synthetic.main.activity_add_formula.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.apache.commons.text.StringEscapeUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddFormulaActivity : AppCompatActivity() {

    /**
     * The value -1 means no category is chosen, and isFormValid rejects it.
     */
    var selectedCategory = -1
    var menuSend: MenuItem? = null
    /**
     * This stays empty until an image is picked, which keeps the form invalid.
     */
    var picturePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_formula)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initSpinner()

        formulaImage.setOnClickListener{
            // The request code 2 is not checked later; onRequestPermissionsResult looks only at
            // the first grant result.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)
            } else {
                requestImagePickDialog()
            }
        }
    }

    fun initSpinner() {
        val listRowCats = ArrayList<ListRowCatModel>()
        Realm.getDefaultInstance().use { realm ->
            val savedCat = realm.where(SavedCategories::class.java).findFirst()
            savedCat?.let {
                // The ids and titles lists are read in parallel by index, and a null entry in
                // either one throws through the !! operator.
                for (i in 0 until it.ids.size) {
                    listRowCats.add(ListRowCatModel(it.ids[i]!!.toInt(), it.titles[i]!!))
                }
            }
        }

        // Extra last item is the hint; getCount() hides it from the list
        listRowCats.add(ListRowCatModel(-1, ""))

        // The adapter holds every category plus the hint item, but it reports one fewer through
        // getCount.
        val adapter = object : ArrayAdapter<ListRowCatModel>(this@AddFormulaActivity, android.R.layout.simple_spinner_item, listRowCats) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)
                val tv = view.findViewById<TextView>(android.R.id.text1)
                tv.gravity = Gravity.CENTER
                // Because count is one less than the list size, it equals the hint's index. With 3
                // categories the list has 4 items, count is 3, and position 3 shows the
                // select-category text.
                if (position == count) {
                    tv.text = getString(R.string.select_cat)
                } else {
                    tv.text = listRowCats[position].title
                }

                return view
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup?
            ): View {
                val view = super.getDropDownView(position, convertView, parent)
                val tv = view.findViewById<TextView>(android.R.id.text1)
                tv.gravity = Gravity.CENTER
                if (position == count) {
                    tv.text = getString(R.string.select_cat)
                } else {
                    tv.text = listRowCats[position].title
                }
                return view
            }

            // Dropping the last item keeps the hint out of the dropdown while it can still be
            // selected programmatically.
            override fun getCount() = super.getCount() - 1
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        formulaSpinner.adapter = adapter
        // Selecting position count shows the hint when the spinner first appears.
        formulaSpinner.setSelection(adapter.count)

        formulaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>?, container: View?, position: Int, id: Long) {
                // If the hint position is reported, its id of -1 leaves the form invalid.
                selectedCategory = listRowCats[position].id
            }

            override fun onNothingSelected(adapter: AdapterView<*>?) {
                selectedCategory = -1
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_formula_menu, menu)
        menuSend = menu?.findItem(R.id.action_send)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any other item, including the home/up arrow, closes the screen.
        if(item?.itemId == R.id.action_send) {
            if(isFormValid()) {
                postFormula()
            } else {
                AppUtils.makeToasts(getString(R.string.fill_all_fields), this)
            }

        } else {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The image picker opens only when the first permission was granted.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestImagePickDialog()
        }
    }

    fun requestImagePickDialog() {
        // The request code 3 is the one onActivityResult matches.
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            ), 3
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && null != data) {
            val uri: Uri? = data.data
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            // The picked content URI is turned into a file path by reading the MediaStore DATA
            // column. A null cursor throws through the !! operator.
            val cursor: Cursor = contentResolver.query(uri, filePathColumn, null, null, null)!!
            cursor.moveToFirst()
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            picturePath = cursor.getString(columnIndex) ?: ""
            cursor.close()
            // The preview is decoded from the same path that will be uploaded.
            formulaImage.setImageBitmap(BitmapFactory.decodeFile(picturePath))
        }
    }

    private fun isFormValid() : Boolean{
        // The author and runes fields are optional; only the title, description, category and
        // picture are required.
        return !formulaTitle.text.isBlank() && !formulaDescription.text.isBlank() && selectedCategory != -1 && !picturePath.isBlank()
    }

    fun postFormula() {
        formulaLoading.visibility = View.VISIBLE
        // Hiding send stops a second post while this one is running.
        menuSend?.isVisible=false

        val file = File(picturePath)
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
        // All text fields are Java-escaped before being passed to the request.
        val formulaTitleString = StringEscapeUtils.escapeJava(formulaTitle.text.toString())
        val formulaAuthorString = StringEscapeUtils.escapeJava(formulaAuthor.text.toString())
        val formulaRunes = StringEscapeUtils.escapeJava(formulaRunes.text.toString())
        val formulaDescription = StringEscapeUtils.escapeJava(formulaDescription.text.toString())
        // The file goes in a multipart part named "image" and keeps its original file name.
        val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
        TranslateHelper.postFormula(this, body, formulaTitleString, formulaAuthorString, formulaRunes, selectedCategory, formulaDescription)
            .enqueue(object : Callback<SendCommentResponse> {

                override fun onResponse(
                    call: Call<SendCommentResponse>,
                    response: Response<SendCommentResponse>
                ) {
                    // The form is swapped for the posted view only when a response body was
                    // parsed; without one, as after an error status, send is restored.
                    response.body()?.let {
                        formulaLoading.visibility = View.GONE
                        formulaAddLayout.visibility = View.GONE
                        formulaLayoutPosted.visibility = View.VISIBLE
                    } ?: onFailure(call, Throwable("HTTP ${response.code()}"))
                }

                // On a failure, send is restored so the user can retry.
                override fun onFailure(call: Call<SendCommentResponse>, t: Throwable) {
                    formulaLoading.visibility = View.GONE
                    menuSend?.isVisible=true
                    AppUtils.makeToasts(getString(R.string.error_internet), this@AddFormulaActivity)
                }
            })
    }

}
