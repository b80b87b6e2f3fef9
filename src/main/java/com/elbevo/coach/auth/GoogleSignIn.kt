package com.elbevo.coach.auth

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.i18n.TextosDeFora
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Web Client ID do OAuth usado como serverClientId / requestIdToken. */
private const val GOOGLE_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

/**
 * Sign-in com Google via Credential Manager, com fallback para o
 * Google Sign-In SDK clássico.
 */
@Singleton
open class GoogleSignIn @Inject constructor(
    @ApplicationContext private val context: Context,
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository())
) {
    /**
     * Lets subclasses that override every open member be built without a real Context. The wrapper
     * has no base context, so anything reaching into `context` would fail.
     */
    protected constructor() : this(ContextWrapper(null))

    open val available: Boolean
        get() = GOOGLE_SERVER_CLIENT_ID.isNotBlank()

    /**
     * Obtém o idToken do Google via Credential Manager. Com
     * [onlyAuthorizedAccounts] só considera contas já autorizadas e
     * seleciona automaticamente; sem ele, mostra o seletor de conta.
     */
    open suspend fun idToken(activityContext: Context, onlyAuthorizedAccounts: Boolean): String {
        // One flag drives both settings: auto-select only happens when the list is limited to
        // already-authorized accounts. Otherwise the user always picks an account.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
            .setFilterByAuthorizedAccounts(onlyAuthorizedAccounts)
            .setAutoSelectEnabled(onlyAuthorizedAccounts)
            .build()
        val manager = CredentialManager.create(activityContext)
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        // Suspends until the user finishes, and throws if no credential is obtained, so the code
        // below only runs with a result.
        val result = manager.getCredential(activityContext, request)
        val credential = result.credential
        // Any non-Google credential type is rejected with GOOGLE_CREDENTIAL_INVALID rather than
        // parsed.
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw ApiException(
                "GOOGLE_CREDENTIAL_INVALID",
                textosDeFora("login.credencial_devolvida_nao_google")
            )
        }
        return GoogleIdTokenCredential.createFrom(credential.data).idToken
    }

    /**
     * Fallback via Google Sign-In SDK clássico
     * ([com.google.android.gms.auth.api.signin]).
     *
     * O `Intent` devolvido pelo fluxo deve ser passado em [parseIdToken]
     * pra extrair o idToken.
     */
    open fun legacySignInIntent(activityContext: Context): Intent {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
            .requestEmail()
            .build()
        val client = com.google.android.gms.auth.api.signin.GoogleSignIn
            .getClient(activityContext, options)
        return client.signInIntent
    }

    /** Extrai o idToken do `Intent` devolvido pelo fluxo legado.
     * Lança [ApiException] se faltar idToken. */
    open fun parseIdToken(data: Intent?): String {
        val task = com.google.android.gms.auth.api.signin.GoogleSignIn
            .getSignedInAccountFromIntent(data)
        // Failures of the legacy flow surface here as the Play Services ApiException, not the
        // app's own ApiException thrown below.
        val account = task.getResult(com.google.android.gms.common.api.ApiException::class.java)
        val idToken = account?.idToken
        // A null account and a null token both end in GOOGLE_ID_TOKEN_NULL.
        if (idToken != null) return idToken
        throw ApiException(
            "GOOGLE_ID_TOKEN_NULL",
            textosDeFora("login.token_retornado_nulo")
        )
    }

    /** Limpa o estado do Credential Manager e a sessão do Google Sign-In
     * SDK clássico. Best-effort: falhas são ignoradas. */
    open suspend fun signOut(activityContext: Context) {
        runCatching {
            val manager = CredentialManager.create(activityContext)
            manager.clearCredentialState(ClearCredentialStateRequest())
        }
        // This is a separate runCatching, so a failure clearing Credential Manager state does not
        // skip the legacy sign-out.
        runCatching {
            // These options match those in legacySignInIntent, so the same client configuration is
            // signed out.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                .requestEmail()
                .build()
            com.google.android.gms.auth.api.signin.GoogleSignIn
                .getClient(activityContext, options)
                .signOut()
        }
    }
}
