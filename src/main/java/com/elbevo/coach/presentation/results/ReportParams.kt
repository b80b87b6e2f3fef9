package com.elbevo.coach.presentation.results

/**
 * Dados necessários para gerar o relatório.
 */
internal data class ReportParams(
    val eventId: String,
    val sectionId: String,
    val reportKey: String,
    val reportType: String,
)
