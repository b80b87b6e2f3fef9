/*
 * Draws the standings table header as one lazy-list item: a full-width row of four bold 10 sp
 * labels in dim gray, then a 1 dp divider line. Three columns have fixed widths of 28, 50 and 36
 * dp, so with 8 dp of padding on each side the row takes 130 dp before the driver column gets the
 * rest.
 */
package com.elbevo.coach.presentation.championship

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallDivider

/**
 * Cabeçalho da tabela de classificação, seguido de um divisor.
 */
val ChampionshipScreenLambda4: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The position label is a literal letter, so unlike the other three labels it is not
        // looked up through t.
        Text("P", modifier = Modifier.width(28.dp), color = pitwallDimGray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // weight(1f) makes this the only flexible column, so it takes all width the fixed columns
        // leave.
        Text(t("campeonato.piloto"), modifier = Modifier.weight(1f), color = pitwallDimGray, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(t("campeonato.pts"), modifier = Modifier.width(50.dp), color = pitwallDimGray, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(t("campeonato.evt"), modifier = Modifier.width(36.dp), color = pitwallDimGray, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
    HorizontalDivider(thickness = 1.dp, color = pitwallDivider)
}
