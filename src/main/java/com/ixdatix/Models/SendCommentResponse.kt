/*
 * Reply to both comment and formula posts: an error flag and body text.
 */
package com.ixdatix.Models

import com.google.gson.annotations.SerializedName

class SendCommentResponse(
    @SerializedName("error")
    var error: Boolean,
    @SerializedName("body")
    var body: String
)
