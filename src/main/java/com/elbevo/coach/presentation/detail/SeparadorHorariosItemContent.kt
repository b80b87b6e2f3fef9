/*
 * Draws one schedule day as a lazy list item. It is a card with 12 dp rounded corners and the
 * pitwallCard container colour, and its content is SeparadorHorariosCardContent, which receives
 * all five arguments unchanged.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elbevo.coach.data.remote.ScheduleDay
import com.elbevo.coach.data.remote.ScheduleItem
import com.elbevo.coach.presentation.theme.pitwallCard

@Composable
internal fun LazyItemScope.SeparadorHorariosItemContent(
  dias: List<ScheduleDay>,
  dia: ScheduleDay,
  linhas: List<ScheduleItem>,
  nomeDaClasse: String,
  aDecorrer: Int,
) {
  // Card's content lambda runs in a ColumnScope, which is the receiver
  // SeparadorHorariosCardContent needs.
  Card(
    shape = RoundedCornerShape(12.dp),
    colors = CardDefaults.cardColors(
      containerColor = pitwallCard,
    ),
  ) {
    SeparadorHorariosCardContent(
      dias,
      dia,
      linhas,
      nomeDaClasse,
      aDecorrer,
    )
  }
}
