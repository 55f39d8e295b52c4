/*
 * One category entry, an id and a title, from getCategories responses.
 */
package com.ixdatix.Models

import com.google.gson.annotations.SerializedName

class ListRowCatModel(
    @SerializedName("_id")
    var id: Int,
    @SerializedName("title")
    var title: String
)
