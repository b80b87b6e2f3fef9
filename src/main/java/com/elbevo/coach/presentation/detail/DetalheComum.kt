/*
 * Shared Jetpack Compose pieces for the detail screens: full-screen loading, failure and empty
 * states, a follow star, a position badge, a horizontally scrolling phase selector, a block
 * header, a country code label and fixed spacers, plus string helpers that normalize transponder
 * and phase names for display. None of the composables keeps state of its own. The follow flag,
 * the selected phase index and retry all come in as parameters or callbacks, so the caller owns
 * the state and must recompose with new values for a change to show.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.positionBronze
import com.elbevo.coach.presentation.theme.positionGold
import com.elbevo.coach.presentation.theme.positionSilver
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed
import java.util.Locale

// Componentes comuns às telas de detalhe.

/** Folga reservada para o botão. */
val FOLGA_DO_BOTAO: Dp = 88.dp

/** Estado de carregamento/erro/vazio padronizado para telas de detalhe. */
@Composable
fun ACarregar() {
    // Fills all the space it is given and centres the spinner, so it belongs in the screen's
    // content area, not inside a list row.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = racingGreen)
    }
}

@Composable
fun Falhou(mensagem: String, onTentar: () -> Unit) {
    // Padding comes after fillMaxSize, so the texts stay 24dp inside the edges of the full area.
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Não foi possível carregar", color = racingRed, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(mensagem, color = pitwallDimGray, fontSize = 12.sp, textAlign = TextAlign.Center)
            // The button only calls onTentar; reloading and switching back to the loading state
            // are the caller's job.
            OutlinedButton(onClick = onTentar) { Text("Tentar de novo") }
        }
    }
}

@Composable
fun SemNada(titulo: String, subtitulo: String = "") {
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(titulo, color = pitwallGray, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // A blank subtitle, either the default "" or only whitespace, drops the second line
            // entirely instead of leaving a gap.
            if (subtitulo.isNotBlank()) {
                Text(subtitulo, color = pitwallDimGray, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/** O botão "Seguir" do corredor. A semântica de contentDescription (cego ouve o estado)
 * vem daqui, não do chamador. */
@Composable
fun SeguirEstrela(seguido: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle, modifier = Modifier.size(40.dp)) {
        // The icon, the spoken label and the tint are picked together, so they always match one
        // state. The label names the action a tap will perform, not the current state.
        val (vetor, rotulo, cor) = if (seguido) {
            Triple(Icons.Filled.Star, "Deixar de seguir", racingAmber)
        } else {
            Triple(Icons.Outlined.StarBorder, "Seguir este piloto", pitwallDimGray)
        }
        Icon(
            imageVector = vetor,
            contentDescription = rotulo,
            modifier = Modifier.size(22.dp),
            tint = cor,
        )
    }
}

/** A bolinha de posição. */
@Composable
fun Posicao(texto: String) {
    // Trimming before parsing makes " 1 " count as first place; text that is not an integer, such
    // as "DNF" or "", gives null.
    val numero = texto.trim().toIntOrNull()
    // For example, "2" gives silver, "12" gives pitwallGray, and "DNF" gives null and so
    // pitwallDimGray.
    val cor = when (numero) {
        1 -> positionGold
        2 -> positionSilver
        3 -> positionBronze
        null -> pitwallDimGray
        else -> pitwallGray
    }
    // The circle is filled with the same colour at 16% alpha, so the badge always tints to match
    // its text.
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(cor.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Blank input shows a dash. Labels longer than two characters, such as "100" or "DNF",
        // drop to 11sp so they fit the 32dp circle.
        val rotulo = texto.trim().ifBlank { "–" }
        Text(
            rotulo,
            color = cor,
            fontSize = if (rotulo.length > 2) 11.sp else 14.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** Seletor de fase — pílulas roláveis na horizontal. */
@Composable
fun SeletorDeFase(opcoes: List<String>, selecionado: Int, onEscolher: (Int) -> Unit) {
    // With fewer than two options, an empty list included, nothing is drawn, since there is no
    // choice to make.
    if (opcoes.size < 2) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The callback receives the index, not the label. A selecionado outside the list's range
        // leaves every pill unhighlighted.
        opcoes.forEachIndexed { indice, opcao ->
            val ativo = indice == selecionado
            // Clip comes before background and clickable, so the fill and the ripple follow the
            // rounded shape. Padding after clickable makes the whole pill the touch target.
            Text(
                text = opcao.uppercase(),
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (ativo) racingAmber else pitwallCard)
                    .clickable { onEscolher(indice) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = if (ativo) pitwallBlack else pitwallGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
        }
    }
}

/** Cabeçalho de faixa elevada — o fundo separa o bloco sem precisar de linha. */
@Composable
fun TituloDoBloco(titulo: String, subtitulo: String = "") {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(pitwallCardElevated)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width left over, which pushes the subtitle to the
        // right end of the band.
        Text(
            titulo,
            modifier = Modifier.weight(1f),
            color = pitwallWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        if (subtitulo.isNotBlank()) {
            Text(subtitulo, color = pitwallDimGray, fontSize = 11.sp)
        }
    }
}

/** Código do país em maiúsculas, com no máximo três letras. */
@Composable
fun PaisCodigo(codigo: String) {
    // A blank code draws nothing. Otherwise the text is uppercased and cut to three characters, so
    // "bra" and "brazil" both show "BRA".
    if (codigo.isBlank()) return
    Text(
        codigo.uppercase().take(3),
        color = pitwallDimGray,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
    )
}

/**
 * The Int is read as dp, so callers pass plain numbers such as 8.
 */
@Composable
fun EspacoHorizontal(largura: Int) = Spacer(modifier = Modifier.width(largura.dp))

@Composable
fun EspacoVertical(altura: Int) = Spacer(modifier = Modifier.height(altura.dp))

/** Remove o sufixo "/0" do transponder. */
fun transponderLimpo(bruto: String): String = bruto.trim().removeSuffix("/0")

/** Uma só grafia na tela para o nome da fase. */
fun nomeDaFase(bruto: String): String = when (val b = bruto.trim().lowercase(Locale.ROOT)) {
    "final", "finals" -> "Finais"
    "qualy", "qualifying", "qualification" -> "Qualificação"
    else -> when {
        // Exact names are matched first by the outer when. After that, prefixes catch variants, so
        // "Timed Practice" lowercases to "timed practice" and becomes "Treinos cronometrados".
        b.startsWith("timed") -> "Treinos cronometrados"
        b.startsWith("controlled") -> "Treinos controlados"
        // Only these exact lowercase forms match. "Practice 2" falls through and comes back as the
        // trimmed original text, keeping its case.
        b == "practice" || b == "free practice" || b == "training" -> "Treinos"
        else -> bruto.trim()
    }
}
