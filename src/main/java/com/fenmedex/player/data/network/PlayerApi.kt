package com.fenmedex.player.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** The dashboard's REST API, as the player calls it. */
interface PlayerApi {

    @POST("screens/{id}/heartbeat")
    suspend fun heartbeat(
        @Path("id") screenId: String,
        @Header("Authorization") authHeader: String,
        @Body body: JsonObject,
    )

    /** A fresh pairing code for this screen to show. */
    @POST("pairing/codes")
    suspend fun requestPairingCode(): PairingCode

    /** Whether the dashboard has claimed [code]; once claimed, the screen's credentials. */
    @GET("pairing/codes/{code}")
    suspend fun pollPairing(@Path("code") code: String): PairingStatus

    @Serializable
    data class PairingCode(val code: String)

    @Serializable
    data class PairingStatus(
        val claimed: Boolean,
        @SerialName("screen_id") val screenId: String? = null,
        @SerialName("device_id") val deviceId: String? = null,
        @SerialName("device_secret") val deviceSecret: String? = null,
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun create(apiBase: String): PlayerApi = Retrofit.Builder()
            .baseUrl(apiBase.trimEnd('/') + "/")
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PlayerApi::class.java)
    }
}
