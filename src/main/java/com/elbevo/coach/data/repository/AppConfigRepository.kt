/*
 * Reads and writes the app-wide validity date over HTTP as JSON matching AppValidity. The injected
 * constructor fixes the backend host and the IO dispatcher, while the primary constructor lets
 * both be supplied. Each call builds its request first, then runs the blocking OkHttp call on
 * ioDispatcher, reads the whole body, and throws toApiException's result for any non-success
 * status before decoding.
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

/** Data de validade da app: pública para todos, escrita só pelo admin. */
open class AppConfigRepository(
    client: OkHttpClient,
    json: Json,
    baseUrl: String,
    ioDispatcher: CoroutineDispatcher,
) : BackendHttp(client, json, baseUrl, ioDispatcher) {

    @Inject
    constructor(client: OkHttpClient, json: Json) : this(
        client, json, OutsideHosts.backend, Dispatchers.IO,
    )

    /**
     * Plain GET with no request body, and the decoded server response is returned as is.
     */
    open suspend fun validity(): AppValidity {
        val req = Request.Builder().url("$apiBase/app/config").get().build()
        return withContext(ioDispatcher) {
            // The use block closes the response even when an exception is thrown inside it.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The body is read before the status check so that the error text can be passed to
                // toApiException.
                if (!resp.isSuccessful) throw toApiException(resp, text)
                json.decodeFromString(AppValidity.serializer(), text)
            }
        }
    }

    /**
     * Sends a PUT to the admin path and returns the validity decoded from the server's reply, not
     * the object that was sent.
     */
    open suspend fun setValidity(validUntil: String, message: String = ""): AppValidity {
        val body = json.encodeToString(AppValidity.serializer(), AppValidity(validUntil, message))
        val req = Request.Builder().url("$apiBase/admin/app/config")
            .put(body.toRequestBody(BackendHttp.JSON)).build()
        return withContext(ioDispatcher) {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw toApiException(resp, text)
                json.decodeFromString(AppValidity.serializer(), text)
            }
        }
    }
}
