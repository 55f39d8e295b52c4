/*
 * Holds one row of a formula list; only id lacks @Expose, so a Gson set to require @Expose would
 * skip it.
 */
package com.ixdatix.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ListRowModel(
    @SerializedName("_id")
    var id: Int,
    @Expose
    @SerializedName("category")
    var category: Int,
    @Expose
    @SerializedName("title")
    var title: String,
    @Expose
    @SerializedName("img")
    var img: String
)
