/*
 * Adapts a per-competitor content-type function into the index-based form that lazy lists call.
 */
package com.elbevo.coach.presentation.pitboard

import com.elbevo.coach.domain.model.CompetitorTelemetry

private class PitBoardStandingsContentTypeLambda(
    private val contentType: (CompetitorTelemetry) -> Any?,
    private val items: List<CompetitorTelemetry>
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
