/*
 * Draws one lazy-list card for the simulated race demo, and the single isDemoActive flag drives
 * how all of it looks. The card keeps no state of its own. It reads the flag to pick the border,
 * container colour, description and buttons, and hands each click straight to the caller's
 * lambdas. Nothing here flips the flag, so the caller must update isDemoActive after a start or
 * stop before the card will switch layouts. Because it is an extension on LazyItemScope, it can
 * only be called from inside a lazy list item block.
 */
package com.elbevo.coach.intercom

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed

// Lazy list item with the voice race demo: start it, or open the race screen / stop it while active.
@Composable
internal fun LazyItemScope.IntercomDemoCard(
    isDemoActive: Boolean,
    onOpenRaceScreen: () -> Unit,
    onStopDemo: () -> Unit,
    onStartDemo: () -> Unit,
) {
    // The amber 1.5 dp border uses the same 10 dp rounded shape as the card, so the outline
    // follows its corners. When the demo is inactive, an empty Modifier is chained instead, so
    // fillMaxWidth still applies.
    Card(
        modifier = Modifier.fillMaxWidth().then(
            if (isDemoActive) Modifier.border(
                1.5.dp,
                racingAmber,
                RoundedCornerShape(10.dp)
            ) else Modifier
        ),
        colors = CardDefaults.cardColors(
            containerColor = if (isDemoActive) pitwallCardElevated else pitwallCard
        ),
        shape = RoundedCornerShape(10.dp),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the row width that is left over. This pushes the
                // active-state Surface to the trailing edge.
                Text(
                    text = t("intercom.teste_corrida_voz"),
                    color = racingAmber,
                    fontWeight = FontWeight.Black,
                    fontSize = 11.sp,
                    letterSpacing = 1.sp,
                    modifier = Modifier.weight(1f),
                )
                // The amber Surface is added only while the demo runs, so the header differs
                // between the two states even though the title key stays the same.
                if (isDemoActive) {
                    Surface(
                        color = racingAmber,
                        shape = RoundedCornerShape(4.dp),
                    ) {}
                }
            }
            // The same flag chooses the description. Both texts are literals, whereas the title
            // comes from t with a key.
            Text(
                if (isDemoActive) {
                    "A simulação está ativa e a injetar telemetria e avisos de voz diretamente no rádio e no auricular."
                } else {
                    "Inicia uma corrida simulada para testar tempos de volta, carro da frente, perseguidor e alertas sem sair do intercom."
                },
                color = pitwallGray,
                fontSize = 11.sp,
            )
            // The active state shows two full-width 46 dp buttons, open race screen above stop.
            // The inactive state shows only the start button, so at most one branch's callbacks
            // can ever be clicked.
            if (isDemoActive) {
                Button(
                    onClick = onOpenRaceScreen,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = racingAmber,
                        contentColor = pitwallBlack,
                    ),
                ) {}
                // racingRed with white content sets stop apart from the amber open button above
                // it.
                Button(
                    onClick = onStopDemo,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = racingRed,
                        contentColor = Color.White,
                    ),
                ) {}
            } else {
                // racingGreen start is the only control when isDemoActive is false.
                Button(
                    onClick = onStartDemo,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = racingGreen,
                        contentColor = pitwallBlack,
                    ),
                ) {}
            }
        }
    }
}
