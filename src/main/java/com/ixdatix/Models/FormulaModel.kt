/*
 * Holds one formula as Gson maps it from JSON, with its comments nested as CommentModel objects;
 * TranslateHelper.getFormula returns a call that yields this type.
 */
package com.ixdatix.Models

import com.google.gson.annotations.SerializedName

class FormulaModel(

    @SerializedName("_id")
    var id: Int,
    @SerializedName("category")
    var category: Int,
    @SerializedName("title")
    var title: String,
    @SerializedName("runes")
    var runes: String,
    @SerializedName("description")
    var description: String,
    @SerializedName("img")
    var img: String,
    @SerializedName("author")
    var author: String,
    @SerializedName("comments")
    var comments: List<CommentModel>
)
