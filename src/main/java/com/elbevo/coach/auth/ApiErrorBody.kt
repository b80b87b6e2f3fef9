package com.elbevo.coach.auth

import kotlinx.serialization.Serializable

/** Corpo padrão de erro da API. */
@Serializable
data class ApiErrorBody(val code: String = "HTTP_ERROR", val message: String = "Erro do servidor.")
