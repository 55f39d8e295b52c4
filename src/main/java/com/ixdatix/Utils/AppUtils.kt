/*
 * Static helpers shared across screens: preference keys and a rules dialog, view visibility
 * toggles, toasts, and image handling. encodeToBase64 shrinks a bitmap through resize before PNG
 * and Base64 encoding. shareImage has Picasso fetch a URL, getLocalBitmapUri writes the bitmap to
 * the cache directory behind a FileProvider URI, and then a share chooser opens. willShowAds is a
 * mutable flag in the companion, shared by every caller in the process.
 */
package com.ixdatix.Utils

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.content.FileProvider
import android.util.Base64
import android.view.View
import android.widget.Toast

import com.ixdatix.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AppUtils {

    companion object {

        /**
         * Preference file name and keys; createRulesDialog writes SHARED_SHOW_RULES into the file
         * named here.
         */
        const val SHARED_PREFS_NAME = "APP_SHARED"
        const val SHARED_AUTHOR_NAME = "AUTHOR_NAME"
        const val SHARED_SHOW_RULES = "SHOW_RULES"
        /**
         * Kept only in memory, so it starts as true again in each new process.
         */
        var willShowAds = true


        /**
         * Only the positive button writes false under SHARED_SHOW_RULES. Closing the dialog by
         * back or an outside touch leaves the stored flag unchanged.
         */
        fun createRulesDialog(context: Context) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.rules_title)
            builder.setMessage(R.string.rules_message)
            // apply() saves the preference asynchronously, so the dialog dismisses without waiting
            // on disk.
            builder.setPositiveButton("Got it!") { dialog, _ ->
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(SHARED_SHOW_RULES, false).apply()
                dialog.dismiss()
            }
            builder.create().show()
        }


        fun showViews(views: Array<out View>) {
            for (view in views) view.visibility = View.VISIBLE
        }

        /**
         * GONE, unlike INVISIBLE, also frees the views' layout space; showViews reverses this.
         */
        fun hideViews(views: Array<out View>) {
            for (view in views) view.visibility = View.GONE
        }

        fun makeToasts(text: String, context: Context) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }

        /**
         * Example: a 600x400 bitmap becomes 300x200 before encoding. PNG is lossless, so the
         * quality 90 has no effect, and NO_WRAP keeps the Base64 text on one line.
         */
        fun encodeToBase64(image: Bitmap): String {
            val outputStream = ByteArrayOutputStream()
            val resizedImage = resize(image, 300, 300)
            resizedImage.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
            return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
        }

        /**
         * Each call writes a new timestamped PNG to the cache directory. The authority is
         * packageName plus .file_provider, which must match a declared FileProvider. Returns null
         * when writing throws an IOException.
         */
        fun getLocalBitmapUri(bmp: Bitmap, context: Context): Uri? {
            var bmpUri: Uri? = null
            try {
                val file = File(context.cacheDir, "formula_${System.currentTimeMillis()}.png")
                val out = FileOutputStream(file)
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
                out.close()
                bmpUri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".file_provider", file)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return bmpUri
        }

        /**
         * Picasso loads the image asynchronously, so this returns before sharing starts; if
         * loading fails, nothing is shown.
         */
        fun shareImage(url: String, title: String, context: Context) {
            Picasso.with(context)
                    .load(url)
                    .into(object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                            val intent = Intent(Intent.ACTION_SEND)
                            intent.type = "image/text"
                            // This extra is null when getLocalBitmapUri could not write the file.
                            intent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap, context))
                            intent.putExtra(Intent.EXTRA_TEXT, title)
                            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
                        }

                        override fun onBitmapFailed(errorDrawable: Drawable?) {}

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    })
        }


        // Scales the image to fit within maxWidth x maxHeight, keeping its aspect ratio.
         fun resize(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            // Non-positive bounds return the same bitmap unscaled. A 600x400 image fitted to
            // 300x300 has ratioBitmap 1.5 and ratioMax 1.0, so the height becomes 300/1.5 = 200. A
            // 400x800 image has ratioBitmap 0.5, so the width becomes 300*0.5 = 150. Smaller
            // images are scaled up to the bounds too.
            if (maxHeight > 0 && maxWidth > 0) {
                val width = image.width
                val height = image.height
                val ratioBitmap = width.toFloat() / height.toFloat()
                val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()

                var finalWidth = maxWidth
                var finalHeight = maxHeight
                if (ratioMax > ratioBitmap) {
                    finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
                } else {
                    finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
                }
                return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)
            } else {
                return image
            }
        }
    }
}
