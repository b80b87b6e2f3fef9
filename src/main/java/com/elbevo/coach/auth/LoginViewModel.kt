package com.elbevo.coach.auth

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.FavoritesRepository
import com.elbevo.coach.i18n.TextosDeFora
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val TAG = "LoginViewModel"

/**
 * ViewModel do ecrã de login.
 *
 * As operações que abrem UI do Google precisam de activity context, logo recebem
 * [Context] no método `signIn/signOut` em vez de guardá-lo.
 *
 * Também trata da sincronização de favoritos com o backend depois do login.
 *
 * Fluxo típico:
 * 1. `signIn(context)` → `GoogleSignIn.idToken()` → `AuthRepository.loginWithGoogle()`
 *    → `FavoritesRepository.syncWithBackend()`.
 * 2. `signOut(context)` → terminar sessão Google + `AuthRepository.logout()`.
 *
 * Sem login Google disponível o sign-in mostra apenas uma mensagem de erro.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val googleSignIn: GoogleSignIn,
    private val authRepository: AuthRepository,
    private val favoritesRepository: FavoritesRepository,
    // Mensagens de erro da UI via `TextosDeFora` para respeitar o idioma.
    private val textosDeFora: TextosDeFora = TextosDeFora(SettingsRepository()),
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /** Apresentar o botão Google? Se não estiver disponível o login fica desativado. */
    val googleAvailable: Boolean get() = googleSignIn.available

    init {
        // Restaurar sessão e sincronizar os favoritos com o backend.
        viewModelScope.launch {
            // Sync starts only after restoreSession returns, because both run in order in one
            // coroutine.
            authRepository.restoreSession()
            favoritesRepository.syncWithBackend()
        }
    }

    /**
     * Obtém o `idToken` do Google e troca-o por uma sessão na API.
     * Tenta primeiro só as contas já autorizadas e, se falhar, todas as contas.
     */
    fun signIn(context: Context) {
        // Returns before any coroutine starts, so submitting is never set on this path.
        if (!googleAvailable) {
            _state.update { it.copy(error = textosDeFora("login.login_google_por_configurar_nesta")) }
            return
        }
        viewModelScope.launch {
            // A previous error is cleared when a new attempt starts.
            _state.update { it.copy(submitting = true, error = null) }
            val result = runCatching {
                // Any failure of the authorized-accounts attempt, not only "no account", triggers
                // a second attempt over all accounts. Only the second attempt's exception reaches
                // the error message.
                googleSignIn.idToken(context, onlyAuthorizedAccounts = true)
            }.recoverCatching {
                googleSignIn.idToken(context, onlyAuthorizedAccounts = false)
            }
            val token = result.getOrElse { error ->
                _state.update { it.copy(submitting = false, error = error.userMessage(textosDeFora("login.nao_foi_possivel_obter_conta"))) }
                // Leaves only this coroutine: loginWithGoogle is not called and submitting was
                // already reset above.
                return@launch
            }
            authRepository.loginWithGoogle(token)
                .onSuccess {
                    // Sync runs before authenticated is set, so the UI only sees the signed-in state
                    // once it returns.
                    favoritesRepository.syncWithBackend()
                    _state.update { it.copy(submitting = false, authenticated = true) }
                }.onFailure { error ->
                    Log.w(TAG, "login falhou", error)
                    _state.update { it.copy(submitting = false, error = error.userMessage(textosDeFora("login.nao_foi_possivel_iniciar_sessao"))) }
                }
        }
    }

    /**
     * Intent para o selector legado de contas Google. O resultado deve ser entregue a
     * [onLegacySignInResult].
     */
    fun getLegacySignInIntent(context: Context): Intent = googleSignIn.legacySignInIntent(context)

    /** Processa o resultado do selector legado: extrai o idToken e troca-o por sessão na API. */
    fun onLegacySignInResult(data: Intent?) {
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }
            // A null or cancelled result is handled here too: any exception from parseIdToken
            // becomes the "could not get account" message.
            val tokenResult = runCatching { googleSignIn.parseIdToken(data) }
            val token = tokenResult.getOrElse { error ->
                Log.w(TAG, "parseIdToken falhou", error)
                _state.update { it.copy(submitting = false, error = error.userMessage(textosDeFora("login.nao_foi_possivel_obter_conta"))) }
                return@launch
            }
            authRepository.loginWithGoogle(token)
                .onSuccess {
                    favoritesRepository.syncWithBackend()
                    _state.update { it.copy(submitting = false, authenticated = true) }
                }.onFailure { error ->
                    Log.w(TAG, "login falhou", error)
                    _state.update { it.copy(submitting = false, error = error.userMessage(textosDeFora("login.nao_foi_possivel_iniciar_sessao"))) }
                }
        }
    }

    /** Termina a sessão Google e a sessão no backend. Best-effort. */
    fun signOut(context: Context) {
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }
            // Each step has its own runCatching, so a failed Google sign-out does not skip the
            // backend logout. Failures of either are ignored.
            runCatching { googleSignIn.signOut(context) }
            runCatching { authRepository.logout() }
            // Whatever the two steps did, the state always ends signed out. The "session ended"
            // text goes in the error field.
            _state.update { it.copy(submitting = false, authenticated = false, error = textosDeFora("login.sessao_terminada")) }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
}

/**
 * Mensagem para a UI: a da exceção, senão a da causa; quando nenhuma existe, usa o
 * `fallback` seguido do nome da classe da exceção.
 */
private fun Throwable.userMessage(fallback: String): String =
    message?.takeIf { it.isNotBlank() }
        ?: cause?.message?.takeIf { it.isNotBlank() }
        ?: "$fallback (${this::class.java.simpleName})"
