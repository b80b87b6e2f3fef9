/*
 * Adds one full-width outlined button to a lazy list, labelled with the translated
 * t("comum.abrir_link") string. Clicking it builds a report address from ElbeVoHttpApi.BASE and
 * the card's eventId. It then asks the system to show that address through the given context. No
 * state is kept between clicks. Every click builds a fresh intent from the current card.
 */
package com.elbevo.coach.presentation.detail

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import com.elbevo.coach.data.remote.ElbeVoHttpApi
import com.elbevo.coach.i18n.t

import com.elbevo.coach.data.remote.EventCard

/** Кнопка, открывающая полный отчёт события на elbevo.ch. */
internal fun LazyListScope.VerRelatorioItem(
    context: Context,
    card: EventCard,
) {
    item {
        OutlinedButton(
            onClick = { openReport(context, card) },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(10.dp),
        ) { Text(t("comum.abrir_link")) }
    }
}

// Ошибки запуска браузера игнорируются.
private fun openReport(context: Context, card: EventCard) {
    // Any exception from startActivity, for example ActivityNotFoundException when nothing can
    // open the address, is caught and dropped, so the button simply does nothing.
    runCatching {
        // For eventId 42 the address is BASE followed by "/en/report/42". The language segment is
        // always "en".
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("${ElbeVoHttpApi.BASE}/en/report/${card.eventId}")),
        )
    }
}
