/*
 * Signs in with a Google ID token, reloads the current user, changes the avatar and signs out
 * against a JSON backend, keeping the resulting session in a shared session store. Every network
 * call goes through executeJson, which runs on the chosen dispatcher and throws on a failed HTTP
 * status; runCatching then turns that into a Result. Successful sign-in and reload save the
 * session, while the avatar change writes the store first and puts the old user back on failure.
 * The session and restored flows come straight from the store, and restoreSession asks the store
 * to load what it has saved.
 */
package com.elbevo.coach.auth

import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.remote.OutsideHosts
import com.elbevo.coach.i18n.TextosDeFora
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class AuthRepository(
    client: OkHttpClient,
    json: Json,
    private val sessionStore: SessionStorage,
    baseUrl: String,
    private val googleClientId: String,
    ioDispatcher: CoroutineDispatcher,
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
) : BackendHttp(
    client = client,
    json = json,
    baseUrl = baseUrl,
    ioDispatcher = ioDispatcher,
) {
    /**
     * Injection entry point, using the backend host from OutsideHosts and the IO dispatcher.
     */
    @Inject
    constructor(
        client: OkHttpClient,
        json: Json,
        sessionStore: SessionStore,
    ) : this(
        client = client,
        json = json,
        sessionStore = sessionStore,
        baseUrl = OutsideHosts.backend,
        googleClientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com",
        ioDispatcher = Dispatchers.IO,
    )

    /**
     * With testOnly left true, calls run on Dispatchers.Unconfined, so executeJson starts in the
     * caller's thread instead of switching to IO.
     */
    constructor(
        client: OkHttpClient,
        json: Json,
        sessionStore: SessionStorage,
        baseUrl: String,
        googleClientId: String,
        testOnly: Boolean = true,
    ) : this(
        client = client,
        json = json,
        sessionStore = sessionStore,
        baseUrl = baseUrl,
        googleClientId = googleClientId,
        ioDispatcher = if (testOnly) Dispatchers.Unconfined else Dispatchers.IO,
    )

    val session: StateFlow<Session?> = sessionStore.session
    val restored: StateFlow<Boolean> = sessionStore.restored

    suspend fun restoreSession() {
        sessionStore.restore()
    }

    suspend fun loginWithGoogle(idToken: String, inviteCode: String? = null): Result<Session> {
        // A blank client id fails at once with GOOGLE_CLIENT_ID_MISSING, and no request is sent.
        if (googleClientId.isBlank()) {
            return Result.failure(
                ApiException("GOOGLE_CLIENT_ID_MISSING", textosDeFora("login.login_google_por_configurar_nesta")),
            )
        }
        return runCatching {
            // The invite code is normalised by cleanInvite, and a code that is blank after
            // cleaning is sent as null.
            val body = GoogleAuthRequest(idToken = idToken, inviteCode = inviteCode?.cleanInvite())
            val request = Request.Builder()
                .url("$apiBase/auth/google")
                .post(json.encodeToString(body).toRequestBody(BackendHttp.JSON))
                .build()
            val response = executeJson<AuthResponse>(request)
            Session(token = response.token, user = response.user)
        }.onSuccess { sessionStore.save(it) }
    }

    suspend fun refreshMe(): Result<Session> {
        // The token is captured before the call so the 401 check below can tell whether the stored
        // session changed meanwhile.
        val token = sessionStore.token
            ?: return Result.failure(ApiException("NO_SESSION", textosDeFora("login.nao_sessao_activa")))

        return runCatching {
            val request = Request.Builder()
                .url("$apiBase/auth/me")
                .get()
                .build()
            val response = executeJson<MeResponse>(request)
            Session(token = token, user = response.user)
        }.onSuccess { sessionStore.save(it) }.onFailure { error ->
            if (error is ApiException && error.httpStatus == 401 && sessionStore.token == token) {
                // Only a 401 clears the session, and only while the stored token is still the one
                // captured; if another login saved a new token during the call, that session is
                // kept. Other failures leave the store untouched.
                sessionStore.clear()
            }
        }
    }

    suspend fun updateAvatar(avatarUrl: String?): Result<PitwallUser> {
        val currentUser = sessionStore.currentUser
            ?: return Result.failure(ApiException("NO_SESSION", textosDeFora("login.nao_sessao_activa")))
        val optimisticUser = currentUser.copy(avatarUrl = avatarUrl)
        // Observers of the store see the new avatar before the server answers, and currentUser is
        // kept so the failure branch can restore it.
        sessionStore.updateCurrentUser(optimisticUser)

        // The local update is rolled back when the server call fails.
        return runCatching {
            val body = UpdateAvatarRequest(avatarUrl = avatarUrl)
            val request = Request.Builder()
                .url("$apiBase/user/avatar")
                .put(json.encodeToString(body).toRequestBody(BackendHttp.JSON))
                .build()
            // The response is decoded only to confirm it parses; the returned user is the locally
            // built one, not server data.
            executeJson<UpdateAvatarResponse>(request)
            optimisticUser
        }.onFailure { sessionStore.updateCurrentUser(currentUser) }
    }

    suspend fun logout() {
        // Only the local store is cleared; no request reaches the backend.
        sessionStore.clear()
    }

    // Runs the request on the IO dispatcher and decodes the JSON body, or throws the backend error.
    private suspend inline fun <reified T> executeJson(request: Request): T = withContext(ioDispatcher) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw toApiException(response, body)
            }
            json.decodeFromString<T>(body)
        }
    }

    /**
     * For example, " ab-12 cd " becomes "AB12CD", while " - " ends empty and yields null.
     */
    private fun String.cleanInvite(): String? = trim()
        .uppercase(Locale.ROOT)
        .replace(Regex("[\\s-]"), "")
        .takeIf { it.isNotBlank() }
}
