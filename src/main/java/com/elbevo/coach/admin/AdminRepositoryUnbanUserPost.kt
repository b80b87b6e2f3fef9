/*
 * Executes a prepared admin request on the IO dispatcher and decodes the reply into an
 * AdminActionResponse.
 */
package com.elbevo.coach.admin

import com.elbevo.coach.auth.BackendHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun BackendHttp.postAdminAction(request: Request): AdminActionResponse = withContext(Dispatchers.IO) {
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // Non-success statuses throw before decoding, and a missing body reads as an empty string.
        if (!response.isSuccessful) throw toApiException(response, body)
        json.decodeFromString(AdminActionResponse.serializer(), body)
    }
}
