/*
 * Holds one comment, mapped by Gson from the JSON keys _id, author and message.
 */
package com.ixdatix.Models

import com.google.gson.annotations.SerializedName

class CommentModel(

    @SerializedName("_id")
    var id: Int,
    @SerializedName("author")
    var author: String,
    @SerializedName("message")
    var message: String
)
