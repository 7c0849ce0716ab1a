package com.example.dawnweibo

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The blog's API. The base URL is the system property "dawnweibo.api", by default the stand-in
 * server in stubs/ on this machine.
 */
object ApiClient {
    /**
     * Read once, when ApiClient is first used, so the property must be set before then and later
     * changes are ignored. Retrofit rejects a base URL that does not end in "/".
     */
    private val baseUrl = System.getProperty("dawnweibo.api") ?: "http://127.0.0.1:8765/"

    val service: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}

interface ApiService {
    @GET("api/posts")
    suspend fun getPosts(
        @Query("filterType") filter: String,
        @Query("filterSlug") category: String,
        @Query("page") page: Int,
        @Query("pageSize") size: Int
    ): ApiResponse<PostPage>

    @GET("api/likes")
    suspend fun getLikesByCid(@Query("cid") cid: String): ApiResponse<LikeData>

    @FormUrlEncoded
    @POST("api/like")
    suspend fun giveLike(@Field("id") id: String, @Field("cid") cid: String): ApiResponse<LikeData>
}

/**
 * data is null when the reply has no "data" field or it is JSON null; callers must handle both.
 */
data class ApiResponse<T>(val data: T?)

data class PostPage(val page: Int?, val pages: Int?, val dataSet: List<PostItem>?)

data class LikeData(val likes: Int?)

/**
 * Null when the reply carries no count.
 */
fun ApiResponse<LikeData>.extractLikeCount(): Int? = data?.likes
