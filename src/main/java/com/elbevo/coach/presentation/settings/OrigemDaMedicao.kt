/*
 * Three constants; BarraDaVoz.origem uses SEM_HISTORICO as its default.
 */
package com.elbevo.coach.presentation.settings

enum class OrigemDaMedicao { AO_VIVO, ULTIMA_MANGA, SEM_HISTORICO }
