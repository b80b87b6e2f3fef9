package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

/**
 * A body without "success" decodes as true, so only failures must send it.
 */
@Serializable
/**
 * Resposta genérica para operações administrativas.
 */
data class AdminActionResponse(
    val success: Boolean = true
)
