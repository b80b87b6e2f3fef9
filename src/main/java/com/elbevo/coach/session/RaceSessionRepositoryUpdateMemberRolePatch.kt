/*
 * Runs a prebuilt request on the receiver's client and returns the reply decoded as a
 * MemberEnvelope.
 */
package com.elbevo.coach.session

import com.elbevo.coach.auth.BackendHttp
import okhttp3.Request

internal suspend fun BackendHttp.RaceSessionRepositoryUpdateMemberRolePatch(request: Request): MemberEnvelope {
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw toApiException(response, body)
        }
        // Decoding happens only for 2xx statuses; a body that does not fit MemberEnvelope makes
        // decodeFromString throw.
        return json.decodeFromString<MemberEnvelope>(body)
    }
}
