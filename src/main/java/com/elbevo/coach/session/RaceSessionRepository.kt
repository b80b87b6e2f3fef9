/*
 * Each suspend method builds a path under race-sessions or invites, sends the request through
 * helpers inherited from BackendHttp, and unwraps the response envelope to return the inner
 * entity. Any exception thrown during a call, whether from those helpers or from the explicit
 * status check in deleteLink, is caught by runCatching and returned as a failed Result. The class
 * holds no state of its own beyond what it passes to BackendHttp. Several methods normalize input
 * before sending: blank optional text becomes null, emails are trimmed and lowercased, and invite
 * codes are uppercased with spaces and hyphens removed.
 */
package com.elbevo.coach.session

import com.elbevo.coach.auth.BackendHttp
import com.elbevo.coach.data.remote.OutsideHosts
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cliente HTTP da própria API PitWall (sessões, membros, convites,
 * configuração partilhada, regras de alerta e token LiveKit).
 */
@Singleton
class RaceSessionRepository(
    client: OkHttpClient,
    json: Json,
    baseUrl: String,
    ioDispatcher: CoroutineDispatcher,
) : BackendHttp(client, json, baseUrl, ioDispatcher) {
    /**
     * Dependency injection uses this constructor, which sets the base URL to OutsideHosts.backend
     * and the dispatcher to Dispatchers.IO.
     */
    @Inject
    constructor(client: OkHttpClient, json: Json) : this(
        client,
        json,
        OutsideHosts.backend,
        Dispatchers.IO,
    )

    // Para testes: por omissão corre no dispatcher Unconfined.
    internal constructor(
        client: OkHttpClient,
        json: Json,
        baseUrl: String,
        testOnly: Boolean = true,
    ) : this(client, json, baseUrl, if (testOnly) Dispatchers.Unconfined else Dispatchers.IO)

    /**
     * The sessions are unwrapped from RaceSessionsResponse, and any exception becomes
     * Result.failure instead of propagating.
     */
    suspend fun list(): Result<List<RaceSession>> = runCatching {
        get<RaceSessionsResponse>("/race-sessions").sessions
    }

    suspend fun fetch(id: String): Result<RaceSession> = runCatching {
        get<SessionEnvelope>("/race-sessions/$id").session
    }

    suspend fun createDraft(
        eventId: String,
        className: String,
        pilotName: String,
        transponder: String?,
    ): Result<RaceSession> = runCatching {
        // className fills the sessionName field, and ifBlank turns "" or "   " into null. A null
        // transponder stays null through the safe call.
        val body = CreateRaceSessionRequest(
            elbevoEventId = eventId,
            sessionName = className.ifBlank { null },
            pilotName = pilotName.ifBlank { null },
            transponder = transponder?.ifBlank { null },
        )
        val envelope: SessionEnvelope = post("/race-sessions", body)
        envelope.session
    }

    /**
     * PATCH dos metadados da sessão. Não envia `starts_at`/`ends_at`.
     */
    suspend fun updateSession(
        id: String,
        sessionName: String?,
        elbevoEventId: String?,
        pilotName: String? = null,
        transponder: String? = null,
    ): Result<RaceSession> = runCatching {
        // Null and blank arguments produce the same null field here, so sessionName "" and
        // sessionName null send an identical body.
        val body = PatchRaceSessionRequest(
            sessionName = sessionName?.ifBlank { null },
            elbevoEventId = elbevoEventId?.ifBlank { null },
            pilotName = pilotName?.ifBlank { null },
            // Transponder segue tal como veio, sem normalizar.
            transponder = transponder,
        )
        val envelope: SessionEnvelope = patch("/race-sessions/$id", body)
        envelope.session
    }

    /**
     * The start response is decoded as StartSessionResponse, while end decodes a SessionEnvelope,
     * but both return only the session.
     */
    suspend fun start(id: String): Result<RaceSession> = runCatching {
        // Corpo JSON vazio.
        val response: StartSessionResponse = post("/race-sessions/$id/start", EmptyBody())
        response.session
    }

    suspend fun end(id: String): Result<RaceSession> = runCatching {
        val envelope: SessionEnvelope = post("/race-sessions/$id/end", EmptyBody())
        envelope.session
    }

    /**
     * DELETE requests are built by hand against apiBase and passed to execute, instead of going
     * through the path-based get/post/put/patch calls.
     */
    suspend fun deleteSession(id: String): Result<OkResponse> = runCatching {
        val req = Request.Builder().url("$apiBase/race-sessions/$id").delete().build()
        execute<OkResponse>(req)
    }

    suspend fun members(id: String): Result<List<RaceSessionMember>> = runCatching {
        get<MembersResponse>("/race-sessions/$id/members").members
    }

    suspend fun putMember(
        id: String,
        email: String,
        role: RaceSessionRole,
        canEditConfig: Boolean,
    ): Result<RaceSessionMember> = runCatching {
        val body = PutMemberRequest(email = email.trim().lowercase(), role = role, canEditConfig = canEditConfig)
        val envelope: MemberEnvelope = put("/race-sessions/$id/members", body)
        envelope.member
    }

    suspend fun updateMemberRole(
        id: String,
        userId: String,
        role: RaceSessionRole,
        canEditConfig: Boolean?,
    ): Result<RaceSessionMember> = runCatching {
        // Unlike putMember, canEditConfig is nullable here, and null is passed into the body
        // unchanged.
        val body = UpdateMemberRoleRequest(role = role, canEditConfig = canEditConfig)
        val envelope: MemberEnvelope = patch("/race-sessions/$id/members/$userId", body)
        envelope.member
    }

    suspend fun deleteMember(id: String, userId: String): Result<OkResponse> = runCatching {
        val req = Request.Builder().url("$apiBase/race-sessions/$id/members/$userId").delete().build()
        execute<OkResponse>(req)
    }

    suspend fun links(id: String): Result<List<SessionLink>> = runCatching {
        get<SessionLinksResponse>("/race-sessions/$id/links").links
    }

    suspend fun createLink(id: String, toSessionId: String): Result<SessionLink> = runCatching {
        val body = CreateSessionLinkRequest(toSessionId = toSessionId)
        val envelope: SessionLinkEnvelope = post("/race-sessions/$id/links", body)
        envelope.link
    }

    suspend fun acceptLink(id: String, linkId: String): Result<SessionLink> = runCatching {
        val envelope: SessionLinkEnvelope = post("/race-sessions/$id/links/$linkId/accept", EmptyBody())
        envelope.link
    }

    suspend fun declineLink(id: String, linkId: String): Result<SessionLink> = runCatching {
        val envelope: SessionLinkEnvelope = post("/race-sessions/$id/links/$linkId/decline", EmptyBody())
        envelope.link
    }

    /**
     * This delete runs the call itself instead of using execute and never parses a success body.
     */
    suspend fun deleteLink(id: String, linkId: String): Result<OkResponse> = runCatching {
        val req = Request.Builder().url("$apiBase/race-sessions/$id/links/$linkId").delete().build()
        // The blocking execute() is moved onto ioDispatcher, and under the test constructor's
        // Unconfined dispatcher it runs on the caller's thread.
        withContext(ioDispatcher) {
            // use closes the response, and its body, on every path, including when the status
            // check throws.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The exception thrown for a non-2xx status is caught by the outer runCatching and
                // becomes Result.failure.
                if (!resp.isSuccessful) throw resp.toApiException(text)
                // Sem parse da resposta: sucesso devolve sempre OkResponse().
                OkResponse()
            }
        }
    }

    /**
     * By default an invite allows one use and stays valid for 24 hours, and both values are sent
     * unchanged.
     */
    suspend fun createInvite(
        id: String,
        role: RaceSessionRole,
        maxUses: Int = 1,
        validHours: Int = 24,
    ): Result<InviteResponse> = runCatching {
        val body = InviteRequest(role = role, maxUses = maxUses, validHours = validHours)
        val response: InviteResponse = post("/race-sessions/$id/invites", body)
        response
    }

    suspend fun redeemInvite(code: String): Result<RedeemInviteResponse> = runCatching {
        // " ab-12 cd " becomes "AB-12 CD" after trim and uppercase, and then "AB12CD" once
        // whitespace and hyphens are removed.
        val normalized = code.trim().uppercase().replace(Regex("[\\s-]"), "")
        val body = RedeemInviteRequest(code = normalized)
        val response: RedeemInviteResponse = post("/invites/redeem", body)
        response
    }

    /**
     * role defaults to null and is placed in the request as given.
     */
    suspend fun liveKitToken(id: String, role: RaceSessionRole? = null): Result<LiveKitTokenResponse> = runCatching {
        val body = LiveKitTokenRequest(role = role)
        val response: LiveKitTokenResponse = post("/race-sessions/$id/livekit-token", body)
        response
    }

    suspend fun getConfig(id: String): Result<SharedRaceConfig> = runCatching {
        get<ConfigEnvelope>("/race-sessions/$id/config").config
    }

    /**
     * The version is sent alongside the payload, which is an arbitrary JsonElement that this
     * method does not inspect.
     */
    suspend fun putConfig(id: String, version: Int, payload: JsonElement): Result<SharedRaceConfig> = runCatching {
        val body = PutConfigRequest(version = version, payload = payload)
        val envelope: ConfigEnvelope = put("/race-sessions/$id/config", body)
        envelope.config
    }

    suspend fun alertRules(id: String): Result<List<AlertRule>> = runCatching {
        get<AlertRulesResponse>("/race-sessions/$id/alert-rules").alertRules
    }

    suspend fun createAlertRule(id: String, request: AlertRuleRequest): Result<AlertRule> = runCatching {
        val envelope: AlertRuleEnvelope = post("/race-sessions/$id/alert-rules", request)
        envelope.alertRule
    }

    /**
     * The session is addressed by sessionId and the rule by ruleId, in a nested path.
     */
    suspend fun updateAlertRule(sessionId: String, ruleId: String, request: AlertRuleRequest): Result<AlertRule> = runCatching {
        val envelope: AlertRuleEnvelope = patch("/race-sessions/$sessionId/alert-rules/$ruleId", request)
        envelope.alertRule
    }

    suspend fun deleteAlertRule(sessionId: String, ruleId: String): Result<OkResponse> = runCatching {
        // This delete is built by hand and decoded as OkResponse through execute, the same way as
        // deleteSession.
        val req = Request.Builder().url("$apiBase/race-sessions/$sessionId/alert-rules/$ruleId").delete().build()
        execute<OkResponse>(req)
    }
}
