package com.elbevo.coach.auth

import java.io.IOException

/**
 * Falha numa chamada à API, com um [code] de erro e uma mensagem.
 */
class ApiException(
    val code: String,
    override val message: String,
    /** Código HTTP da resposta, quando existe. */
    val httpStatus: Int? = null
) : IOException(message)
