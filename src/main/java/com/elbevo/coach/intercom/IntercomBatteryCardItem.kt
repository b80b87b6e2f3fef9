/*
 * Shows a card reporting whether the app is exempt from battery optimization. When it is not
 * exempt, the card offers a button that starts an activity with the Intent built by
 * BatteryOptimizationHelper. The heading, its colour, the explanation and whether the button
 * appears all depend on batteryOptIgnoredState. The card only reads that state and never writes
 * it.
 */
package com.elbevo.coach.intercom

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.util.BatteryOptimizationHelper

/**
 * batteryOptIgnoredState is only read in this class. After the user acts on the button, the card
 * changes only when whatever owns that state updates it.
 */
class IntercomBatteryCardItem(
    private val context: Context,
    private val batteryOptIgnoredState: MutableState<Boolean>
) {

    @Composable
    fun LazyItemScope.Item() {
        Card(
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(
                containerColor = pitwallCard
            )
        ) {

            Column(

                modifier = Modifier

                    .padding(12.dp),

                verticalArrangement = Arrangement.spacedBy(8.dp),

                horizontalAlignment = Alignment.Start

            ) {
                Row(

                    modifier = Modifier,

                    horizontalArrangement =
                        Arrangement.Start,

                    verticalAlignment =
                        Alignment.CenterVertically
                ) {
                    // When the flag is true, the heading is the green screen-locked-active line;
                    // when false, it is the amber warning. weight(1f) lets the text take the row's
                    // width.
                    Text(

                        text = if (batteryOptIgnoredState.value) {
                            "🔒 SEGUNDO PLANO / ECRÃ BLOQUEADO: ACTIVO"
                        } else {
                            "⚠️ OTIMIZAÇÃO DE BATERIA DETECTADA"
                        },

                        modifier = Modifier.weight(1f),

                        color = if (batteryOptIgnoredState.value) {
                            racingGreen
                        } else {
                            racingAmber
                        },

                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                }

                // The explanation follows the same flag. It reassures the user when exempt and
                // tells them to lift the battery restrictions otherwise.
                Text(

                    text = if (batteryOptIgnoredState.value) {
                        "A app está protegida para continuar a falar e transmitir mesmo com o telemóvel no bolso e o ecrã bloqueado."
                    } else {
                        "Para garantir que o áudio não desliga quando o ecrã apaga no bolso, desativa as restrições de bateria."
                    },

                    color = pitwallGray,

                    fontSize = 11.sp
                )

                // The button leaves composition once the flag is true, so an exempt app shows no
                // action to take.
                if (!batteryOptIgnoredState.value) {
                    OutlinedButton(
                        onClick = {
                            runCatching {
                                // runCatching discards any exception from building the Intent or
                                // starting the activity, for example when no activity handles it.
                                // A failed tap then does nothing instead of crashing. The flag is
                                // not changed here in either case.
                                context.startActivity(
                                    BatteryOptimizationHelper.createRequestIgnoreBatteryOptimizationsIntent(context)
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        content = { batteryButtonLabel() }
                    )
                }
            }
        }
    }
}
