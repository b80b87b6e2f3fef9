/*
 * Lists the registration opening and closing values and, when set, the entry fee with its
 * currency.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.elbevo.coach.data.remote.EventMetadata

@Composable
internal fun ColumnScope.InfoInscricoesContent(
  info: EventMetadata,
) {
  Dado(
    "Abrem",
    info.registrationOpen,
  )
  Dado(
    "Fecham",
    info.registrationClose,
  )
  // No fee line when the event is free
  if (!info.entryFee.isBlank() && info.entryFee != "0.00") {
    // trim drops the trailing space when the currency is blank, so "10.00 " becomes "10.00".
    Dado(
      "Taxa",
      "${info.entryFee} ${info.currency}".trim(),
    )
  }
}
