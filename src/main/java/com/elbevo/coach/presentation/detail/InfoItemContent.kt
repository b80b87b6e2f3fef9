/*
 * Places the general event block inside a Bloco titled "Evento" as a lazy list item, forwarding
 * every argument unchanged and in order to InfoBlocoContent.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.elbevo.coach.data.remote.EventMetadata

@Composable
internal fun LazyItemScope.InfoItemContent(
  nome: String,
  estado: Pair<String, Color>?,
  datas: String,
  local: String,
  organizador: String,
  info: EventMetadata?,
) {
  Bloco("Evento") {
    InfoBlocoContent(
      nome,
      estado,
      datas,
      local,
      organizador,
      info,
    )
  }
}
