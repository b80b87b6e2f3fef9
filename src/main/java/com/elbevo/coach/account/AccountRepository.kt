/*
 * Fetches the account's billing status from the backend and turns it into Entitlements inside a
 * Result, so an HTTP error or bad JSON comes back as a failed value instead of a throw. The
 * client, JSON codec, base URL, dispatcher and error mapping come from BackendHttp.
 */
package com.elbevo.coach.account

import com.elbevo.coach.auth.BackendHttp
import com.elbevo.coach.data.remote.OutsideHosts
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class AccountRepository(
    client: OkHttpClient,
    json: Json,
    baseUrl: String,
    ioDispatcher: CoroutineDispatcher,
) : BackendHttp(client, json, baseUrl, ioDispatcher) {

    @Inject
    constructor(client: OkHttpClient, json: Json) : this(client, json, OutsideHosts.backend, Dispatchers.IO)

    /** Runs on the unconfined dispatcher when [testOnly] is set. */
    constructor(client: OkHttpClient, json: Json, baseUrl: String, testOnly: Boolean = true) :
        this(client, json, baseUrl, if (testOnly) Dispatchers.Unconfined else Dispatchers.IO)

    /** The network call runs on [ioDispatcher]. */
    suspend fun status(): Result<Entitlements> = runCatching {
        val request = Request.Builder().url("$apiBase/billing/status").get().build()
        val status: BillingStatusResponse = withContext(ioDispatcher) {
            // use closes the response even when the status check or decoding throws.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                // A non-success status throws here, and runCatching turns that into a failed
                // Result.
                if (!response.isSuccessful) throw toApiException(response, body)
                json.decodeFromString(BillingStatusResponse.serializer(), body)
            }
        }
        status.toEntitlements()
    }
}
