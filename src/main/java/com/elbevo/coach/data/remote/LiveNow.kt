package com.elbevo.coach.data.remote

/**
 * Resumen de lo que se corre ahora.
 * [sessionName] es el nombre de la sesión/tanda en curso; [participants] la lista
 * de corredores con sus transpondedores y clubs.
 */
data class LiveNow(val sessionName: String, val participants: List<Participant>)
