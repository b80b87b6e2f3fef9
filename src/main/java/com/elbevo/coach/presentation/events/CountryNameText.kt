/*
 * Draws a country option's name as a single line of text, cut off with an ellipsis when it does
 * not fit. The composer calls it with change flags. When those flags and the composer both allow
 * skipping, the earlier output is kept. Otherwise the text is drawn, with trace markers around it
 * only while a trace is in progress.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.style.TextOverflow
import com.elbevo.coach.data.remote.CountryOption
import kotlin.Unit

internal class CountryNameText(private val country: CountryOption) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    189027590,
                    changed,
                    -1,
                    "com.elbevo.coach.presentation.events.EventsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EventsScreen.kt:229)",
                )
            }
            // A maxLines of 1 together with Ellipsis keeps long names from wrapping onto a second
            // line.
            Text(
                text = country.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
