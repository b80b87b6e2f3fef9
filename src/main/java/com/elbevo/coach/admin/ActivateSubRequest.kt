package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

/**
 * Fields left out of the JSON fall back to 30 days and a fixed note.
 */
@Serializable
/**
 * Payload de requisição para ativar uma assinatura por um número específico de dias.
 */
data class ActivateSubRequest(
    val days: Int = 30,
    val note: String = "Ativado por Admin"
)
