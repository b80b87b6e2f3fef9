package com.elbevo.coach.data.repository

import com.elbevo.coach.auth.BackendHttp
import com.elbevo.coach.data.remote.OutsideHosts
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

/**
 * Sends user suggestions to the backend, using the shared [BackendHttp]
 * client, JSON configuration and error handling.
 */
open class SuggestionRepository(
    client: OkHttpClient,
    json: Json,
    baseUrl: String,
    ioDispatcher: CoroutineDispatcher,
) : BackendHttp(client, json, baseUrl, ioDispatcher) {

    /**
     * Injection goes through this constructor, which fixes the base URL and Dispatchers.IO; the
     * primary constructor accepts any of them.
     */
    @Inject
    constructor(client: OkHttpClient, json: Json) :
        this(client, json, OutsideHosts.backend, Dispatchers.IO)

    /**
     * POST /suggestions. [context] is an optional free-form block sent along
     * with the text (empty by default).
     *
     * Returns the decoded response on success; a non-2xx response is turned
     * into the backend's API exception and thrown unchanged.
     */
    open suspend fun send(
        text: String,
        context: String = "",
    ): SuggestionResponse {
        val request = Request.Builder()
            .url("$apiBase/suggestions")
            .post(
                json.encodeToString(
                    SuggestionRequest.serializer(),
                    SuggestionRequest(text = text, context = context),
                ).toRequestBody(BackendHttp.JSON),
            )
            .build()
        // execute() blocks the calling thread, so it runs on ioDispatcher.
        return withContext(ioDispatcher) {
            // The body is read before the status check so a failed response's text can go into the
            // exception, and use closes the response even when that exception is thrown.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    throw toApiException(response, body)
                }
                json.decodeFromString(SuggestionResponse.serializer(), body)
            }
        }
    }
}
