package com.elbevo.coach.auth

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Base compartilhada pelos clientes HTTP do backend — concentra o formato de URL,
 * codificação/decodificação JSON e o mapeamento de erro
 * ([ApiException]). As URLs seguem a convenção "<baseUrl>/api/v1<caminho>" e os
 * erros são lidos do envelope comum, então essas operações cobrem a maior parte
 * do contrato.
 *
 * Cada cliente concreto chama [get]/[post] passando o caminho relativo — a base
 * já resolve o resto, evitando repetir a montagem da URL em cada chamada.
 *
 * O blocking `execute` do OkHttp roda em [ioDispatcher] (default `Dispatchers.IO`),
 * mantendo a chamada fora da thread principal.
 */
abstract class BackendHttp(
    @PublishedApi internal val client: OkHttpClient,
    @PublishedApi internal val json: Json,
    baseUrl: String,
    @PublishedApi internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    val apiBase: String = "${baseUrl.trimEnd('/')}/api/v1"

    companion object {
        /**
         * Every JSON request body declares UTF-8 in its Content-Type.
         */
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /** GET `path` (relativo à base `/api/v1`) e decodifica a resposta em [T]. */
    suspend inline fun <reified T> get(path: String): T {
        val request = Request.Builder()
            .url("$apiBase$path")
            .get()
            .build()
        return execute(request)
    }

    /** POST `path` com `body` serializado em JSON, decodificando a resposta em [Res]. */
    suspend inline fun <reified Req, reified Res> post(path: String, body: Req): Res {
        // The serializer comes from the reified Req, so the declared type decides which fields are
        // sent.
        val request = Request.Builder()
            .url("$apiBase$path")
            .post(json.encodeToString<Req>(body).toRequestBody(JSON))
            .build()
        return execute(request)
    }

    /** PUT `path` com `body` serializado em JSON. */
    suspend inline fun <reified Req, reified Res> put(path: String, body: Req): Res {
        val request = Request.Builder()
            .url("$apiBase$path")
            .put(json.encodeToString<Req>(body).toRequestBody(JSON))
            .build()
        return execute(request)
    }

    /** PATCH `path` com `body` serializado em JSON. */
    suspend inline fun <reified Req, reified Res> patch(path: String, body: Req): Res {
        val request = Request.Builder()
            .url("$apiBase$path")
            .patch(json.encodeToString<Req>(body).toRequestBody(JSON))
            .build()
        return execute(request)
    }

    /** DELETE `path` sem corpo. */
    suspend inline fun <reified T> delete(path: String): T {
        val request = Request.Builder()
            .url("$apiBase$path")
            .delete()
            .build()
        return execute(request)
    }

    /** DELETE `path` com corpo JSON. */
    suspend inline fun <reified Req, reified Res> deleteWithBody(path: String, body: Req): Res {
        val request = Request.Builder()
            .url("$apiBase$path")
            .delete(json.encodeToString<Req>(body).toRequestBody(JSON))
            .build()
        return execute(request)
    }

    /** Executa `request` e decodifica a resposta bem-sucedida em [T]. */
    @PublishedApi
    internal suspend inline fun <reified T> execute(request: Request): T =
        withContext(ioDispatcher) {
            // use closes the response even when the status check or decoding throws.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw response.toApiException(raw)
                json.decodeFromString<T>(raw)
            }
        }

    /**
     * Converte uma resposta de erro no [ApiException] — usa o `error` do envelope
     * do backend quando possível, com fallback para o `message` da linha de status
     * quando a resposta não trouxer o envelope esperado.
     */
    /** The same mapping in the two-argument form the repositories call. */
    @PublishedApi
    @JvmName("toApiExceptionOf")
    internal fun toApiException(response: Response, raw: String): ApiException = response.toApiException(raw)

    @PublishedApi
    internal fun Response.toApiException(raw: String): ApiException {
        // runCatching turns a non-JSON or differently shaped error body into the fallback. For
        // example, a 404 with a blank status message becomes code "HTTP_404" with message "Erro
        // HTTP 404.".
        val body = runCatching { json.decodeFromString<ApiErrorEnvelope>(raw).error }.getOrNull()
            ?: ApiErrorBody(
                code = "HTTP_${code}",
                message = message.ifBlank { "Erro HTTP $code." },
            )
        return ApiException(code = body.code, message = body.message, httpStatus = code)
    }
}
