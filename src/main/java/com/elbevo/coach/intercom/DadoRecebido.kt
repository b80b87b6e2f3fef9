package com.elbevo.coach.intercom

/** Dado recebido: identidade do remetente (opcional) e o JSON. */
data class DadoRecebido(val deIdentity: String?, val json: String)
