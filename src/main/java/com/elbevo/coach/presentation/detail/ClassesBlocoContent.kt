/*
 * Draws one tappable row per race class, in list order, inside the caller's column. Which row is
 * highlighted depends only on a sectionId match with classeEscolhida. The caller owns the
 * selection: a tap only reports the class through onClasse, and the highlight moves only when the
 * caller passes a new classeEscolhida.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingGreen

@Composable
internal fun ColumnScope.ClassesBlocoContent(
    classes: List<RaceClass>,
    classeEscolhida: RaceClass?,
    onClasse: (RaceClass) -> Unit,
) {
    classes.forEach { rc ->
        val escolhida = rc.sectionId == classeEscolhida?.sectionId
        // The clip comes before clickable so the ripple stays inside the rounded corners. The
        // padding comes after it, so the padded area still takes taps. The 44dp minimum height
        // keeps the touch target usable for short names.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { onClasse(rc) }   // callback vem do pai
                .heightIn(min = 44.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An 8dp square with 4dp corners is a circle: a green dot when selected,
            // divider-coloured otherwise.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(
                        if (escolhida) racingGreen else pitwallDivider,
                        RoundedCornerShape(4.dp),
                    ),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name all the width left over, which pushes the "a ver" label to
            // the row's end.
            Text(
                text = rc.name,
                modifier = Modifier.weight(1f),
                color = if (escolhida) pitwallWhite else pitwallGray,
                fontSize = 14.sp,
                fontWeight = if (escolhida) FontWeight.Bold else FontWeight.Medium,
            )
            // The trailing label appears only on the selected row.
            if (escolhida) {
                Text(
                    "a ver",
                    color = racingGreen,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
