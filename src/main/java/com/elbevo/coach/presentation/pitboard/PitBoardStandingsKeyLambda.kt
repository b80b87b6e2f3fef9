/*
 * Adapts a per-competitor key function into the index-based key lookup that lazy lists call.
 */
package com.elbevo.coach.presentation.pitboard

import com.elbevo.coach.domain.model.CompetitorTelemetry

private class PitBoardStandingsKeyLambda(
    private val key: (CompetitorTelemetry) -> Any,
    private val items: List<CompetitorTelemetry>
) : (Int) -> Any {
    /**
     * An index outside items throws rather than returning a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
