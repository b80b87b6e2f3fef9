/*
 * Sends a prebuilt request synchronously on the receiver's client and decodes the reply body as an
 * AlertRuleEnvelope.
 */
package com.elbevo.coach.session

import com.elbevo.coach.auth.BackendHttp
import okhttp3.Request

internal suspend fun BackendHttp.RaceSessionRepositoryUpdateAlertRulePatch(request: Request): AlertRuleEnvelope {
    client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw toApiException(response, body)
        }
        return json.decodeFromString<AlertRuleEnvelope>(body)
    }
}
