package com.elbevo.coach.presentation.live

import com.elbevo.coach.domain.model.CompetitorTelemetry
import kotlin.jvm.internal.Lambda

/** Content type of the live timing list; all rows share the null type. */
class LiveTimingScreenItemContentType(
    private val items: List<CompetitorTelemetry>
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items, although the element is unused.
        items[index]
        return null
    }
}
