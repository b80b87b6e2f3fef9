/*
 * Wraps the registration rows in a Bloco titled "Inscrições" for use as one lazy list item.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elbevo.coach.data.remote.EventMetadata

@Composable
internal fun LazyItemScope.InfoInscricoesItem(
  info: EventMetadata,
) {
  Bloco("Inscrições") {
    InfoInscricoesContent(info)
  }
}
