/*
 * Runs a prebuilt request on the receiver's client and returns the reply decoded as a
 * SessionEnvelope.
 */
package com.elbevo.coach.session

import com.elbevo.coach.auth.BackendHttp
import okhttp3.Request

internal suspend fun BackendHttp.RaceSessionRepositoryUpdateSessionPatch(request: Request): SessionEnvelope {
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // isSuccessful covers codes 200 through 299; anything else is turned into an exception
        // with the raw body.
        if (!response.isSuccessful) {
            throw toApiException(response, body)
        }
        return json.decodeFromString<SessionEnvelope>(body)
    }
}
