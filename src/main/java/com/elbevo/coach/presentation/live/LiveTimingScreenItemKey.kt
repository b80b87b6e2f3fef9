package com.elbevo.coach.presentation.live

import com.elbevo.coach.domain.model.CompetitorTelemetry
import kotlin.jvm.internal.Lambda

/** Item key of the live timing list, taken from the given key function. */
class LiveTimingScreenItemKey(
    private val key: (Int, CompetitorTelemetry) -> Any,
    private val items: List<CompetitorTelemetry>
) : Lambda<Any>(1), (Int) -> Any {

    override fun invoke(index: Int): Any {
        // The index must lie within items; the key function receives both index and competitor.
        return key(index, items[index])
    }
}
