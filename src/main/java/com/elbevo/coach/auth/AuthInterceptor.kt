package com.elbevo.coach.auth

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Injeta `Authorization: Bearer <token>` nos pedidos que ainda não têm esse cabeçalho.
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val sessionStore: SessionStorage
) : Interceptor {

    // Âmbito dedicado ao clear-on-401. SupervisorJob garante que o erro de
    // qualquer job é isolado, sem cancelar os restantes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun intercept(chain: Interceptor.Chain): Response {
        val raw = chain.request()

        val token = sessionStore.getToken()
        // A header already set by the caller is kept; a null or blank token leaves the request
        // unchanged.
        val request = if (token.isNullOrBlank() || raw.header("Authorization") != null) raw
            else raw.newBuilder().header("Authorization", "Bearer $token").build()

        val response = chain.proceed(request)
        // Clears only when this interceptor sent the token and it is still the stored one; intercept
        // returns without waiting.
        if (response.code == 401 && token != null && request !== raw) {
            // Limpeza assíncrona da sessão; qualquer falha é ignorada.
            scope.launch { runCatching { if (sessionStore.getToken() == token) sessionStore.clear() } }
        }
        return response
    }
}
