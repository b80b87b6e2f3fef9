/*
 * Shows a label whose text depends on the selected country ids. With none selected, it shows what
 * t returns for "eventos.pais". Otherwise it shows what t returns for "eventos.pais_contagem",
 * with the size of the selection as the argument.
 */
package com.elbevo.coach.presentation.events

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elbevo.coach.i18n.t
import kotlin.Unit

internal class SelectedCountLabel(private val selectedCountryIds: State<Set<Int>>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -611735118,
                    changed,
                    -1,
                    "com.elbevo.coach.presentation.events.EventsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EventsScreen.kt:217)",
                )
            }
            val text: String
            // For example, a selection of {3, 7, 12} passes the count 3, while an empty set passes
            // no arguments.
            if (selectedCountryIds.value.isEmpty()) {
                // The two branches open groups with different keys, and both are closed by the
                // single endReplaceGroup after the if.
                composer.startReplaceGroup(-1404991470)
                text = t("eventos.pais", composer, 6)
            } else {
                composer.startReplaceGroup(-1404990700)
                text = t("eventos.pais_contagem", arrayOf<Any?>(selectedCountryIds.value.size), composer, 6)
            }
            composer.endReplaceGroup()
            Text(text = text)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
