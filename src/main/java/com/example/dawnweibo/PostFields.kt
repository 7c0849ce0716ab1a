/*
 * Gson maps the JSON key "cover" onto an optional cover field.
 */
package com.example.dawnweibo

import com.google.gson.annotations.SerializedName

data class PostFields(
    @SerializedName("cover")
    val cover: CoverField?
)
