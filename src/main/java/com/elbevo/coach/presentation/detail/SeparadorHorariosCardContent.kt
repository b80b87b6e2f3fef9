/*
 * Renders one schedule day's rows inside a column, with an indented divider between consecutive
 * rows. Each row is flagged as favourite or currently running before it is handed to
 * LinhaDoHorario.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elbevo.coach.data.remote.ScheduleDay
import com.elbevo.coach.data.remote.ScheduleItem
import com.elbevo.coach.presentation.theme.pitwallDivider

@Composable
internal fun ColumnScope.SeparadorHorariosCardContent(
  dias: List<ScheduleDay>,
  dia: ScheduleDay,
  linhas: List<ScheduleItem>,
  nomeDaClasse: String,
  aDecorrer: Int,
) {
  // The day title is only shown when the event has a single day
  if (dias.size < 2) {
    TituloDoBloco(
      rotuloDoDia(dia),
      "${linhas.size} entradas",
    )
  }
  linhas.forEachIndexed { index, item ->
    if (index > 0) {
      HorizontalDivider(
        modifier = Modifier.padding(start = 76.dp),
        color = pitwallDivider,
      )
    }
    // The blank check stops rows with an empty class from matching an empty name.
    val ehFavorita = !nomeDaClasse.isBlank() &&
      item.raceClass.equals(
        nomeDaClasse,
        ignoreCase = true,
      )
    // aDecorrer is compared with the index within linhas, so a value such as -1 marks no row.
    val ehADecorrer = index == aDecorrer
    LinhaDoHorario(
      item,
      ehFavorita,
      ehADecorrer,
    )
  }
}
