/*
 * Executes a prepared favorite request on the shared client, blocking the calling thread, and
 * decodes the response as string keys mapped to booleans.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.auth.BackendHttp
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request

suspend fun postPilotFavorite(http: BackendHttp, r: Request): Map<String, Boolean> =
    http.client.newCall(r).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        // Failed responses raise the API exception built from the response and its body.
        if (!resp.isSuccessful) throw http.toApiException(resp, body)
        http.json.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), body)
    }
