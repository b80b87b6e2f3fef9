package com.elbevo.coach.data.remote

/**
 * Composición de grupos de UNA fase: [reportType] identifica el informe de la
 * fase, [title] su título y [groups] los grupos que la forman.
 */
data class GroupArrangementPhase(
    val reportType: String,
    val title: String,
    val groups: List<GroupArrangement>,
)
