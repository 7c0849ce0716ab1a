package com.example.dawnweibo

/**
 * The post's "cover" field as the API sends it.
 */
data class CoverField(
    val name: String?,
    val type: String?,
    val value: String?
)
