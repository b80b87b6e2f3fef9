/*
 * Sends admin requests to the backend under apiBase/admin. Each method builds an OkHttp request
 * and passes it to the execute, postAdminAction or patchAdminAction helpers, then wraps the
 * decoded reply, or anything thrown, in a Result through runCatching. Request bodies are request
 * objects encoded with the shared Json instance and sent with the JSON media type. The class keeps
 * no state beyond what it hands to BackendHttp, so the calls are independent and need no
 * particular order.
 */
package com.elbevo.coach.admin

import com.elbevo.coach.auth.BackendHttp
import com.elbevo.coach.data.remote.OutsideHosts
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Admin management backend.
 *
 * Drives the Admin Management Console — dashboard stats, user ban/unban/delete,
 * team admin, subscription and credit management, and suggestions viewing.
 */
@Singleton
class AdminRepository(
    client: OkHttpClient,
    json: Json,
    baseUrl: String,
    ioDispatcher: CoroutineDispatcher,
) : BackendHttp(client, json, baseUrl, ioDispatcher) {

    /**
     * The injected constructor fixes the base URL to OutsideHosts.backend and the dispatcher to
     * Dispatchers.IO. The primary constructor lets a caller supply another host or dispatcher.
     */
    @Inject
    constructor(
        client: OkHttpClient,
        json: Json,
    ) : this(client, json, OutsideHosts.backend, Dispatchers.IO)

    /** Fetches the admin dashboard stats. */
    suspend fun getDashboardData(): Result<AdminDashboardData> = runCatching {
        // The reply is decoded straight into AdminDashboardData. Any exception raised while
        // sending or decoding becomes a failed Result instead of propagating to the caller.
        execute<AdminDashboardData>(Request.Builder().url("$apiBase/admin/stats").get().build())
    }

    /** Fetches the user suggestions submitted to the backend. */
    suspend fun getSuggestions(): Result<List<SuggestionItem>> = runCatching {
        // The backend wraps the list in a SuggestionsResponse, so only its suggestions field is
        // returned.
        execute<SuggestionsResponse>(
            Request.Builder().url("$apiBase/admin/suggestions").get().build(),
        ).suggestions
    }

    /** Bans a user, with an optional reason. */
    suspend fun banUser(userId: String, reason: String = ""): Result<AdminActionResponse> = runCatching {
        // userId goes into the URL path as given, and the reason travels in the JSON body as a
        // BanUserRequest.
        postAdminAction(
            Request.Builder()
                .url("$apiBase/admin/users/$userId/ban")
                .post(json.encodeToString(BanUserRequest(reason)).toRequestBody(JSON))
                .build(),
        )
    }

    /** Lifts a user's ban; the request body is an empty JSON object. */
    suspend fun unbanUser(userId: String): Result<AdminActionResponse> = runCatching {
        // Encoding an empty map yields "{}", so the POST still carries a JSON body even though
        // there is nothing to send.
        postAdminAction(
            Request.Builder()
                .url("$apiBase/admin/users/$userId/unban")
                .post(json.encodeToString(mapOf<String, String>()).toRequestBody(JSON))
                .build(),
        )
    }

    /** Deletes a user account. */
    suspend fun deleteUser(userId: String): Result<AdminActionResponse> = runCatching {
        // Deletion is a body-less HTTP DELETE. It calls execute directly rather than an
        // admin-action helper and decodes the reply as AdminActionResponse.
        execute<AdminActionResponse>(
            Request.Builder().url("$apiBase/admin/users/$userId").delete().build(),
        )
    }

    // — Team admin —

    /** Creates a team session. */
    suspend fun createTeam(
        teamName: String, pilotName: String, elbevoEventId: String? = null,
        ownerEmail: String? = null, transponder: String? = null,
    ): Result<AdminActionResponse> = runCatching {
        // The event id, owner e-mail and transponder pass through as null when omitted. How those
        // nulls appear in the JSON depends on the shared Json configuration.
        postAdminAction(
            Request.Builder().url("$apiBase/admin/teams")
                .post(json.encodeToString(CreateTeamRequest(teamName, pilotName, elbevoEventId, ownerEmail, transponder)).toRequestBody(JSON))
                .build(),
        )
    }

    /** Updates a team's name, pilot, ElbeVo event or status. */
    suspend fun updateTeam(
        sessionId: String, teamName: String? = null, pilotName: String? = null,
        elbevoEventId: String? = null, status: String? = null,
    ): Result<AdminActionResponse> = runCatching {
        // Every field is nullable, so callers pass only what changes. For example, updateTeam(id,
        // status = "x") gives only status a non-null value.
        patchAdminAction(
            Request.Builder().url("$apiBase/admin/teams/$sessionId")
                .patch(json.encodeToString(UpdateTeamRequest(teamName, pilotName, elbevoEventId, status)).toRequestBody(JSON))
                .build(),
        )
    }

    /** Adds a user, identified by e-mail, to a team with the given role. */
    suspend fun addTeamMember(sessionId: String, email: String, role: String): Result<AdminActionResponse> = runCatching {
        // Here the member is identified by e-mail in the body, whereas the later member calls
        // address the user by userId in the path.
        postAdminAction(
            Request.Builder().url("$apiBase/admin/teams/$sessionId/members")
                .post(json.encodeToString(AddMemberRequest(email, role)).toRequestBody(JSON))
                .build(),
        )
    }

    /**
     * Removal, like deleteUser, is a body-less DELETE decoded through execute.
     */
    suspend fun removeTeamMember(sessionId: String, userId: String): Result<AdminActionResponse> = runCatching {
        execute<AdminActionResponse>(
            Request.Builder().url("$apiBase/admin/teams/$sessionId/members/$userId").delete().build(),
        )
    }

    /**
     * Only the role string goes in the body; the path picks the session and the user.
     */
    suspend fun changeTeamMemberRole(sessionId: String, userId: String, role: String): Result<AdminActionResponse> = runCatching {
        patchAdminAction(
            Request.Builder().url("$apiBase/admin/teams/$sessionId/members/$userId/role")
                .patch(json.encodeToString(ChangeRoleRequest(role)).toRequestBody(JSON))
                .build(),
        )
    }

    /**
     * This uses the same path as updateTeam but with DELETE, so the HTTP verb alone decides
     * whether the team session is changed or removed.
     */
    suspend fun deleteTeamSession(sessionId: String): Result<AdminActionResponse> = runCatching {
        execute<AdminActionResponse>(
            Request.Builder().url("$apiBase/admin/teams/$sessionId").delete().build(),
        )
    }

    // — Subscriptions and credits —

    /** Activates a subscription for the given number of days. */
    suspend fun activateSubscription(userId: String, days: Int = 30, note: String = "Ativado por Admin"): Result<AdminActionResponse> = runCatching {
        // With the defaults, activateSubscription(id) posts days = 30 with the note "Ativado por
        // Admin".
        postAdminAction(
            Request.Builder().url("$apiBase/admin/users/$userId/subscription/activate")
                .post(json.encodeToString(ActivateSubRequest(days, note)).toRequestBody(JSON))
                .build(),
        )
    }

    /** Sets a user's included credits. */
    suspend fun setIncludedCredits(userId: String, included: Int): Result<AdminActionResponse> = runCatching {
        // The value is sent as given inside a SetCreditsRequest. No range check happens here, so
        // zero or negative numbers reach the backend unchanged.
        postAdminAction(
            Request.Builder().url("$apiBase/admin/users/$userId/credits")
                .post(json.encodeToString(SetCreditsRequest(included)).toRequestBody(JSON))
                .build(),
        )
    }
}
