/*
 * Two Compose views for the free mode: a full-screen end-of-trial message with a button, and a
 * footer carrying a day count, a tappable invite and an ad banner. Each reads the current language
 * from LocalLingua to pick its strings from TextosGratis. Each captures the Android context and
 * passes it to Experimentacao.abrirVersaoCompleta when tapped. The footer renders only while
 * Publicidade.activa is true.
 */
package com.elbevo.coach.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.Experimentacao
import com.elbevo.coach.Publicidade
import com.elbevo.coach.i18n.LocalLingua
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallCard
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.RacingAmber
import com.elbevo.coach.presentation.theme.RacingGreen

/** Ecrã de fim da experimentação, com o botão para abrir a versão completa. */
@Composable
fun ExperimentacaoTerminadaScreen() {
    // Both locals are read here in composable scope, because CompositionLocal values cannot be
    // read inside the plain onClick lambda, which uses the captured context later.
    val lingua = LocalLingua.current
    val contexto = LocalContext.current
    // Background comes before padding in the modifier chain, so black covers the whole screen
    // while the content is inset by 28dp.
    Box(
        modifier = Modifier.fillMaxSize().background(PitwallBlack).padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Each of the four children is separated by 16dp and centred horizontally.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🏁", fontSize = 46.sp)
            Text(
                TextosGratis.titulo(lingua), color = RacingAmber, fontSize = 17.sp,
                fontWeight = FontWeight.Black, letterSpacing = 1.5.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                TextosGratis.texto(lingua), color = PitwallGray, fontSize = 14.sp,
                textAlign = TextAlign.Center, lineHeight = 20.sp,
            )
            // Green container with black content, so the label stays readable against the amber
            // title and grey text.
            Button(
                onClick = { Experimentacao.abrirVersaoCompleta(contexto) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = RacingGreen, contentColor = PitwallBlack,
                ),
            ) { Text(TextosGratis.botao(lingua), fontWeight = FontWeight.Black) }
        }
    }
}

/** Rodapé com os dias restantes e o convite à versão completa, seguido da faixa
 *  de publicidade. Só aparece com a publicidade activa. */
@Composable
fun RodapeGratis(diasRestantes: Int) {
    // Returning early emits nothing, so the footer takes no height when advertising is off.
    if (!Publicidade.activa) return
    val lingua = LocalLingua.current
    val contexto = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().background(PitwallCard),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween puts the day count at the start and the invite at the end of the row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The day count goes to TextosGratis.faltam unchanged, with no clamping here, so zero
            // or a negative count reaches the text as it is.
            Text(TextosGratis.faltam(lingua, diasRestantes), color = PitwallDimGray, fontSize = 11.sp)
            Text(
                TextosGratis.comprar(lingua),
                color = RacingGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { Experimentacao.abrirVersaoCompleta(contexto) },
            )
        }
        // The banner sits under the row at full width, inside the same card-coloured column.
        Publicidade.Faixa(Modifier.fillMaxWidth())
    }
}
