/*
 * Runs a prepared admin request on the IO dispatcher, reads its body once and decodes it as an
 * AdminActionResponse; use closes the response.
 */
package com.elbevo.coach.admin

import com.elbevo.coach.auth.BackendHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun BackendHttp.patchAdminAction(request: Request): AdminActionResponse = withContext(Dispatchers.IO) {
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // Failures throw the exception built by toApiException, so callers never get a decoded
        // body for them.
        if (!response.isSuccessful) throw toApiException(response, body)
        json.decodeFromString(AdminActionResponse.serializer(), body)
    }
}
