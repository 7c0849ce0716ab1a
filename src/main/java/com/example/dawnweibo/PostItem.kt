/*
 * A post record whose fields may all be null; PostAdapter renders it and keys its likes from it.
 */
package com.example.dawnweibo

data class PostItem(
    val cid: String?,
    val title: String?,
    val digest: String?,
    val created: String?,
    val permalink: String?,
    val fields: PostFields?
)
