package com.elbevo.coach.presentation.pitboard

/** Título de um alerta e um exemplo dele. */
data class AlertCopy(val title: String, val example: String)
