/*
 * Routes each API request to a Russian or a default endpoint on AppMain.restApi and hands back the
 * unexecuted Retrofit Call, which the caller must enqueue or execute. Every method repeats the
 * same check of the context's locale language and passes its other arguments through unchanged.
 */
package com.ixdatix.Utils

import android.content.Context

import com.ixdatix.AppMain
import com.ixdatix.Models.FormulaModel
import com.ixdatix.Models.ListRowCatModel
import com.ixdatix.Models.ListRowModel
import com.ixdatix.Models.SendCommentResponse

import okhttp3.MultipartBody

import retrofit2.Call

// Picks the Russian API endpoints when the device language is Russian, the default ones otherwise.
class TranslateHelper {

    companion object {

        fun getCategories(context: Context?): Call<List<ListRowCatModel>> {
            // A null context, or any null along the chain, makes language null and falls to the
            // default endpoint; only the exact code ru picks the Russian one.
            val language = context?.resources?.configuration?.locale?.language
            when (language) {
                "ru" -> return AppMain.restApi.getCategoriesRu()
                else -> return AppMain.restApi.getCategories()
            }
        }

        /**
         * startFrom goes to the server unchanged; this helper does no paging itself.
         */
        fun getLatest(context: Context?, startFrom: Int): Call<List<ListRowModel>> {
            val language = context?.resources?.configuration?.locale?.language
            when (language) {
                "ru" -> return AppMain.restApi.getLatestRu(startFrom)
                else -> return AppMain.restApi.getLatest(startFrom)
            }
        }

        fun getFormula(context: Context?, formulaId: Int): Call<FormulaModel> {
            val language = context?.resources?.configuration?.locale?.language
            when (language) {
                "ru" -> return AppMain.restApi.getFormulaByIdRu(formulaId)
                else -> return AppMain.restApi.getFormulaById(formulaId)
            }
        }

        /**
         * Sends the image as a multipart part along with the text fields; the reply is a
         * SendCommentResponse, the same type used for comments.
         */
        fun postFormula(context: Context?, image: MultipartBody.Part, title: String, author: String, runes: String, category: Int, desc: String): Call<SendCommentResponse> {
            val language = context?.resources?.configuration?.locale?.language
            when (language) {
                "ru" -> return AppMain.restApi.postFormulaRu(image, title, author, runes, category, desc)
                else -> return AppMain.restApi.postFormula(image, title, author, runes, category, desc)
            }
        }

        /**
         * category and startFrom keep this order in both branches.
         */
        fun getFormulasInCategory(context: Context?, category: Int, startFrom: Int): Call<List<ListRowModel>> {
            val language = context?.resources?.configuration?.locale?.language
            when (language) {
                "ru" -> return AppMain.restApi.getFormulasInCategoryRu(category, startFrom)
                else -> return AppMain.restApi.getFormulasInCategory(category, startFrom)
            }
        }

        /**
         * Both branches take the same four arguments in the same order, including deviceId.
         */
        fun postComm(context: Context?, id: Int, author: String, message: String, deviceId: String): Call<SendCommentResponse> {
            val language = context?.resources?.configuration?.locale?.language
            when (language) {
                "ru" -> return AppMain.restApi.postCommentRu(id, author, message, deviceId)
                else -> return AppMain.restApi.postComment(id, author, message, deviceId)
            }
        }

    }
}
