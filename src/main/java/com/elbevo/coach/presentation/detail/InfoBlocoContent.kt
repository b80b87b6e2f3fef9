/*
 * Renders the event's general information inside a column: a bold name, an optional status badge,
 * then labelled rows for dates, place and organiser, each passed to Dado. Federation and contact
 * rows follow only when the metadata supplies them. Blank dates, place or organiser are still
 * shown, since only the metadata rows are conditional.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.presentation.theme.pitwallWhite

@Composable
internal fun ColumnScope.InfoBlocoContent(
  nome: String,
  estado: Pair<String, Color>?,
  datas: String,
  local: String,
  organizador: String,
  info: EventMetadata?,
) {
  Text(
    text = nome,
    color = pitwallWhite,
    fontSize = 17.sp,
    fontWeight = FontWeight.Bold,
  )
  if (estado != null) {
    // The pair holds the badge text first and its colour second; that colour tints both the text
    // and a 14% alpha background.
    val (texto, cor) = estado
    Spacer(modifier = Modifier.height(6.dp))
    Text(
      text = texto.uppercase(),
      modifier = Modifier
        .background(
          color = cor.copy(alpha = 0.14f),
          shape = RoundedCornerShape(4.dp),
        )
        .padding(
          horizontal = 8.dp,
          vertical = 4.dp,
        ),
      color = cor,
      fontSize = 10.sp,
      fontWeight = FontWeight.Black,
      letterSpacing = 0.8.sp,
    )
  }
  Spacer(modifier = Modifier.height(8.dp))
  Dado(
    "Datas",
    datas,
  )
  Dado(
    "Local",
    local,
  )
  Dado(
    "Organizador",
    organizador,
  )
  // The federation is skipped when it only repeats the location
  if (info != null && !info.block.isBlank() && info.block != local) {
    Dado(
      "Federação",
      info.block,
    )
  }
  // A null info or a blank contactEmail skips the row, and whitespace-only text counts as blank.
  if (info != null && !info.contactEmail.isBlank()) {
    Dado(
      "Contacto",
      info.contactEmail,
    )
  }
}
