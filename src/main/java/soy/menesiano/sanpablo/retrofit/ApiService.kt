/*
 * Declares the WordPress REST endpoints the app reads: posts filtered by category and a date
 * window, and the page whose slug is fixed in the path.
 */
package soy.menesiano.sanpablo.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

import soy.menesiano.sanpablo.models.AcercaDe
import soy.menesiano.sanpablo.models.DailyPost

interface ApiService {
    @GET("wp-json/wp/v2/posts")
    fun getDailyPost(
        @Query("categories") idCategory: String,
        @Query("orderby") orderBy: String,
        @Query("order") order: String,
        @Query("after") after: String,
        @Query("before") before: String
    ): Call<List<DailyPost>>

    @GET("wp-json/wp/v2/pages?slug=acerca-de")
    fun getAcercaDe(): Call<List<AcercaDe>>
}
