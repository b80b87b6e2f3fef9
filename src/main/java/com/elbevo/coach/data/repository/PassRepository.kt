/*
 * Calls the backend's pass endpoints: one reads the current pass status and the other starts a
 * checkout for a chosen pass kind. Each method builds an OkHttp request on apiBase, runs the
 * blocking call on ioDispatcher and reads the whole body as text. It then throws the exception
 * built from a failed response, or decodes the body into its response type.
 */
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

/** Backend endpoints for passes. */
open class PassRepository(
    client: OkHttpClient,
    json: Json,
    baseUrl: String,
    ioDispatcher: CoroutineDispatcher,
) : BackendHttp(client, json, baseUrl, ioDispatcher) {

    /**
     * Injected form fixes the host to OutsideHosts.backend and the dispatcher to Dispatchers.IO.
     */
    @Inject
    constructor(client: OkHttpClient, json: Json) : this(client, json, OutsideHosts.backend, Dispatchers.IO)

    /** GET /passes/me. */
    open suspend fun status(): PassStatusResponse {
        val request = Request.Builder()
            .url("$apiBase/passes/me")
            .get()
            .build()
        return withContext(ioDispatcher) {
            // execute() blocks the thread, so it runs inside withContext, and use closes the
            // response even if decoding throws.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                // A missing body becomes empty text, so the error path still receives a string.
                if (!response.isSuccessful) {
                    throw toApiException(response, body)
                }
                json.decodeFromString(PassStatusResponse.serializer(), body)
            }
        }
    }

    /** POST /passes/checkout for the given pass [kind]. */
    open suspend fun checkout(kind: String): PassCheckoutResponse {
        // The body is PassCheckoutRequest(kind), serialized and sent with the JSON media type.
        val request = Request.Builder()
            .url("$apiBase/passes/checkout")
            .post(json.encodeToString(PassCheckoutRequest.serializer(), PassCheckoutRequest(kind)).toRequestBody(JSON))
            .build()
        return withContext(ioDispatcher) {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    throw toApiException(response, body)
                }
                // A body that does not match PassCheckoutResponse makes decodeFromString throw.
                json.decodeFromString(PassCheckoutResponse.serializer(), body)
            }
        }
    }
}
