/*
 * Holds the backend base addresses and builds Retrofit service proxies. Each create call puts
 * together a lenient Gson converter, an OkHttp client that follows redirects with nine-second read
 * and connect timeouts, and an RxJava 2 call adapter, all rooted at url.
 */
package com.norsaria.aman_android.api.basic

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object BaseApi {

    // Each host can be pointed elsewhere (e.g. a backend on this machine) by a system property.
    val url: String = System.getProperty("aman.api.url", "https://dev.rides.example/api/")
    val socketUrl: String = System.getProperty("aman.socket.url", "http://203.0.113.10:60000")
    val urlWebsite: String = System.getProperty("aman.website.url", "https://dev.rides.example")
    val mapsUrl: String = System.getProperty("aman.maps.url", "https://maps.googleapis.com/")

    /**
     * Inline and reified so that T::class.java resolves to the caller's service interface. Nothing
     * is cached, so every call builds a fresh client and Retrofit instance.
     */
    inline fun <reified T> create(): T {
        // Lenient mode lets Gson accept slightly malformed JSON instead of failing the response.
        val gson = GsonBuilder()
            .setLenient()
            .create()
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(OkHttpClient.Builder()
                .followRedirects(true)
                .readTimeout(9, TimeUnit.SECONDS)
                .connectTimeout(9, TimeUnit.SECONDS)
                .build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        retrofit.responseBodyConverter<Error>(Error::class.java, arrayOf(object : Annotation {}))
        return retrofit.create(T::class.java)
    }
}
