/*
 * Renders the finals-prediction panel: a card that explains the scoring and lets the user pick how
 * many finals there are, how many count and how many have been run, followed by one card per group
 * with each driver's possible final positions. Previsoes holds no state of its own. Every choice
 * goes out through onRegra and onFeitas, and following a driver goes through eSeguido and
 * onSeguir, so the caller must keep regra, feitas and grupos and pass them back in. Escolha is the
 * shared chip row for each numeric choice. CartaoDaPrevisao lays out one group and hands each
 * driver to LinhaDaPrevisao, whose only local state is whether its scenario list is open.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen

/** O painel de previsão das finais: a regra de contagem e um cartão por grupo. */
@Composable
fun Previsoes(
    regra: RegraDasFinais,
    corridas: Int,
    feitas: Int,
    grupos: List<PrevisaoDoGrupo>,
    onRegra: (RegraDasFinais) -> Unit,
    onFeitas: (Int) -> Unit,
    eSeguido: (String) -> Boolean,
    onSeguir: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = pitwallCard),
        ) {
            TituloDoBloco("Como se conta")
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Cada final dá tantos pontos como o lugar: 1.º = 1 ponto, 2.º = 2… " +
                        "Contam as ${regra.contam} melhores de ${regra.total} e " +
                        "ganha quem somar menos. " +
                        "Empate: ganha quem tiver o melhor lugar numa das finais que contam; " +
                        "se continuar, as voltas e o tempo dessa final. " +
                        "Quem não corre leva os pontos do último + 1.",
                    color = pitwallGray,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                Text(
                    "Regras EFRA e IFMAR de elétricos (2026): 3 finais, contam as 2 melhores. " +
                        "Confirma no regulamento da prova.",
                    color = pitwallDimGray,
                    fontSize = 11.sp,
                )
                // Picking a new total also clamps contam to it, so contam can never exceed total.
                // For example, with 3 counting out of 5, choosing 2 finals gives total 2 and
                // contam 2.
                Escolha("Finais", (2..5).toList(), regra.total) {
                    onRegra(regra.copy(total = it, contam = regra.contam.coerceAtMost(it)))
                }
                // The options are 1 up to the current total, so this row rebuilds whenever total
                // changes and cannot set contam above it.
                Escolha("Contam", (1..regra.total).toList(), regra.contam) {
                    onRegra(regra.copy(contam = it))
                }
                // This row is shown only when corridas is positive. Its options run from 0 to the
                // smaller of corridas and total, so corridas 4 with total 3 gives 0..3. feitas is
                // not clamped here, so a value outside that range leaves no chip highlighted.
                if (corridas > 0) {
                    Escolha("Já corridas", (0..minOf(corridas, regra.total)).toList(), feitas, onFeitas)
                }
            }
        }

        grupos.forEach { grupo ->
            CartaoDaPrevisao(grupo, eSeguido, onSeguir)
        }

    }
}

/**
 * Draws a label in a fixed 88dp column, then a horizontally scrollable row with one chip per
 * option. The chip equal to valor is drawn amber. Tapping any chip, including the one already
 * chosen, calls onEscolha with that chip's number.
 */
@Composable
private fun Escolha(titulo: String, opcoes: List<Int>, valor: Int, onEscolha: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            titulo,
            color = pitwallDimGray,
            fontSize = 12.sp,
            modifier = Modifier.width(88.dp),
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            opcoes.forEach { n ->
                val escolhido = n == valor
                Text(
                    n.toString(),
                    color = if (escolhido) pitwallBlack else pitwallWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (escolhido) racingAmber else pitwallCardElevated)
                        .clickable { onEscolha(n) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun CartaoDaPrevisao(
    grupo: PrevisaoDoGrupo,
    eSeguido: (String) -> Boolean,
    onSeguir: (String) -> Unit,
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        TituloDoBloco(
            grupo.nome,
            when (val f = grupo.faltam) {
                0 -> "resultado final"
                1 -> "falta 1 final · toca num piloto"
                else -> "faltam $f finais"
            },
        )
        // Dividers go only between rows, never above the first one. They are indented by 58dp, the
        // same indent as the expanded scenario block.
        grupo.pilotos.forEachIndexed { i, previsao ->
            if (i > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 58.dp),
                    color = pitwallDivider,
                )
            }
            // Whether the star is lit is asked per row, keyed by the driver's name, and tapping
            // the star sends that same name to onSeguir.
            LinhaDaPrevisao(previsao, grupo.faltam, eSeguido(previsao.piloto)) {
                onSeguir(previsao.piloto)
            }
        }
    }
}

@Composable
private fun LinhaDaPrevisao(
    previsao: Previsao,
    faltam: Int,
    seguido: Boolean,
    onClick: () -> Unit,
) {
    // The open state is keyed by the driver's name, so a row that comes to show a different driver
    // starts closed instead of inheriting the previous one's state.
    var aberto by remember(previsao.piloto) { mutableStateOf(false) }
    // When seFicar is empty, the row gets no click handler and can never open.
    val temCenarios = previsao.seFicar.isNotEmpty()
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (temCenarios) Modifier.clickable { aberto = !aberto } else Modifier)
                .heightIn(min = 60.dp)
                .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Posicao(previsao.lugarAgora.toString())
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    previsao.piloto,
                    color = pitwallWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "${previsao.pontosAgora} pts",
                        color = pitwallGray,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Each past placing is labelled by its index counted from 1, so lugares [3, 1]
                    // becomes F1 and F2.
                    LugaresPorManga(
                        previsao.lugares.mapIndexed { i, lugar -> Triple("F${i + 1}", lugar, true) },
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // When the best and worst possible places are equal, the outcome is settled and
                // shows as one green number. Otherwise it shows as a range such as "2.º–4.º".
                val fechou = previsao.melhor == previsao.pior
                Text(
                    if (fechou) "${previsao.melhor}.º" else "${previsao.melhor}.º–${previsao.pior}.º",
                    color = if (fechou) racingGreen else pitwallWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                // The order of checks matters. A group with no finals left says "final" even when
                // the place is settled. A settled place with finals left says "garantido".
                // Otherwise the label shows the most likely place and its share. That share is
                // read at maisProvavel - 1 because places start at 1 and the list starts at 0, so
                // maisProvavel 2 with probabilidades[1] = 0.456 shows 45%, since toInt truncates.
                Text(
                    when {
                        faltam == 0 -> "final"
                        fechou -> "garantido"
                        else -> "provável ${previsao.maisProvavel}.º · " +
                            "${(previsao.probabilidades[previsao.maisProvavel - 1] * 100).toInt()}%"
                    },
                    color = if (fechou && faltam > 0) racingGreen else pitwallDimGray,
                    fontSize = 10.sp,
                )
            }
            SeguirEstrela(seguido, onClick)
        }

        // Checking temCenarios here as well hides the block if the same driver's seFicar becomes
        // empty while aberto is still true.
        AnimatedVisibility(visible = aberto && temCenarios) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 58.dp, end = 14.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("Se na última final ficar…", color = pitwallDimGray, fontSize = 11.sp)
                previsao.seFicar.forEach { cenario ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            "${cenario.lugarNaUltima}.º",
                            color = pitwallWhite,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.width(44.dp),
                        )
                        // The last number is left without its ".º" because the next Text adds it.
                        // A single place reads "acaba 3.º" and a range reads "acaba entre 2.º e
                        // 4.º".
                        val acaba = if (cenario.melhor == cenario.pior) {
                            "acaba ${cenario.melhor}"
                        } else {
                            "acaba entre ${cenario.melhor}.º e ${cenario.pior}"
                        }
                        // The scenario turns green only when even its worst outcome is 1st,
                        // meaning that placing in the last final secures the win.
                        Text(
                            "$acaba.º",
                            color = if (cenario.pior == 1) racingGreen else pitwallGray,
                            fontSize = 13.sp,
                        )
                    }
                }
                Text(
                    "«entre» depende de onde ficarem os outros.",
                    color = pitwallDimGray,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
