/*
 * Builds per-heat results for a ranking phase and draws them with Compose. gruposDaFase splits the
 * phase rows into consecutive groups in which each heat's places run 1..n. resultadoDaManga walks
 * those groups for one heat and turns each into a GrupoDaManga of LinhaDaManga entries, ordered by
 * place or by laps and time, with the group's fastest valid lap flagged. CartaoDaManga renders one
 * such group, SeletorDeVista lets the caller switch between views, and LugaresPorManga shows one
 * driver's place in each heat. segundos turns time text into seconds for sorting and fastest-lap
 * checks.
 */
package com.elbevo.coach.presentation.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.remote.RankingHeat
import com.elbevo.coach.data.remote.RankingPhase
import com.elbevo.coach.data.remote.RankingRow
import com.elbevo.coach.presentation.theme.PitwallBlack
import com.elbevo.coach.presentation.theme.PitwallCard
import com.elbevo.coach.presentation.theme.PitwallCardElevated
import com.elbevo.coach.presentation.theme.PitwallDimGray
import com.elbevo.coach.presentation.theme.PitwallDivider
import com.elbevo.coach.presentation.theme.PitwallGray
import com.elbevo.coach.presentation.theme.PitwallWhite
import com.elbevo.coach.presentation.theme.RacingGreen
import com.elbevo.coach.presentation.theme.RacingPurple

/** Distinct, non-blank heat names of the phase, numeric ones first in numeric order. */
fun mangasDaFase(fase: RankingPhase): List<String> =
    fase.rows
        .flatMap { row -> row.heatDetails.map { it.heat.trim() } }
        .filter { it.isNotBlank() }
        .distinct()
        .sortedWith(compareBy<String>({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))

/**
 * Matches on the trimmed heat name and takes the first entry if a row lists it twice; null means
 * the driver has no entry for that heat.
 */
private fun RankingRow.na(manga: String): RankingHeat? =
    heatDetails.firstOrNull { it.heat.trim() == manga }

/**
 * The points text, parsed as a whole number, is used as the finishing place; anything non-numeric
 * gives null.
 */
private fun RankingHeat.lugar(): Int? = points.trim().toIntOrNull()

/**
 * Splits the phase rows into the fewest consecutive groups in which every heat
 * has places 1..n, falling back to a single group when that is not possible.
 */
fun gruposDaFase(fase: RankingPhase): List<List<RankingRow>> {
    val mangas = mangasDaFase(fase)
    // With no named heats there is nothing to check, so all rows form one group.
    if (mangas.isEmpty()) return listOf(fase.rows)
    // Places must all be numeric for the 1..n check, so any missing or non-numeric place falls
    // back to one group.
    if (fase.rows.any { row -> row.heatDetails.any { it.lugar() == null } }) return listOf(fase.rows)
    val linhas = fase.rows

    // A row range is valid when, for every heat, its sorted places are exactly 1..k; places 3,1,2
    // pass, 1,1 or 1,3 fail, and a heat nobody in the range ran passes.
    fun valido(inicio: Int, fim: Int): Boolean = mangas.all { manga ->
        val lugares = linhas.subList(inicio, fim).mapNotNull { it.na(manga)?.lugar() }.sorted()
        lugares.isEmpty() || lugares == (1..lugares.size).toList()
    }

    // melhor[i] holds the group end indices of the shortest valid split of the first i rows
    val melhor = arrayOfNulls<List<Int>>(linhas.size + 1)
    // Zero rows need zero groups, which seeds the search.
    melhor[0] = emptyList()
    // For each end, tries every earlier reachable start and keeps the split with fewest groups.
    // Example with heat places 1,2,1,2: rows 0..4 sort to 1,1,2,2 and fail, but melhor[2]=[2] plus
    // rows 2..4 works, so melhor[4]=[2,4].
    for (fim in 1..linhas.size) {
        for (inicio in 0 until fim) {
            val anterior = melhor[inicio] ?: continue
            if (!valido(inicio, fim)) continue
            val atual = melhor[fim]
            // Strict less-than keeps the first split found on ties, which is the one with the
            // smallest start, so the last group is as long as possible.
            if (atual == null || anterior.size + 1 < atual.size) {
                melhor[fim] = anterior + fim
            }
        }
    }
    // No split exists when, say, a lone row is not in place 1 and no range around it fixes that,
    // so all rows stay together.
    val cortes = melhor[linhas.size] ?: return listOf(linhas)
    // Each stored end index closes a group that starts at the previous end, or at 0 for the first.
    return cortes.mapIndexed { indice, fim ->
        val inicio = if (indice == 0) 0 else cortes[indice - 1]
        linhas.subList(inicio, fim)
    }
}

/**
 * Groups are recomputed from the whole phase, so the grouping is the same for every heat of that
 * phase.
 */
fun resultadoDaManga(fase: RankingPhase, manga: String): List<GrupoDaManga> {
    val grupos = gruposDaFase(fase)
    return grupos.mapIndexedNotNull { indice, grupo ->
        val entradas = grupo.mapNotNull { row -> row.na(manga)?.let { row to it } }
        // Empty groups are skipped, but indice still counts every group, so the names after a
        // skipped group keep their position.
        if (entradas.isEmpty()) return@mapIndexedNotNull null
        // This is false only in the single-group case, because gruposDaFase never splits when a
        // place is missing.
        val temLugares = entradas.all { it.second.lugar() != null }
        val ordenadas = if (temLugares) {
            entradas.sortedBy { it.second.lugar() }
        } else {
            // Without places, more laps rank first and missing laps count as -1; ties go to the
            // lower total time, with unparsable totals last.
            entradas.sortedWith(
                compareByDescending<Pair<RankingRow, RankingHeat>> { it.second.laps.trim().toIntOrNull() ?: -1 }
                    .thenBy { segundos(it.second.total) ?: Double.MAX_VALUE }
            )
        }
        // The fastest lap is taken within this group only, ignoring zero or unparsable best laps.
        val melhorVolta = entradas.mapNotNull { voltaValida(it.second.best) }.minOrNull()
        // A single group takes the heat name; in finals the groups become Final A, Final B and so
        // on from the group index; otherwise Grupo 1, Grupo 2.
        val nome = when {
            grupos.size < 2 -> nomeDaManga(fase, manga)
            eFinal(fase) -> "Final " + ('A' + indice)
            else -> "Grupo ${indice + 1}"
        }
        // Every row whose best lap equals the group minimum is flagged, so tied fastest laps are
        // all marked.
        GrupoDaManga(
            nome,
            ordenadas.mapIndexed { posicao, (row, heat) ->
                LinhaDaManga(
                    if (temLugares) heat.lugar()!! else posicao + 1,
                    row.driver,
                    row.country,
                    heat.laps.trim(),
                    heat.total.trim(),
                    heat.best.trim(),
                    heat.average.trim(),
                    heat.counted,
                    melhorVolta != null && voltaValida(heat.best) == melhorVolta
                )
            }
        )
    }
}

/**
 * Zero or negative times, such as "0:00.000", count as no lap.
 */
fun voltaValida(texto: String): Double? = segundos(texto)?.takeIf { it > 0.0 }

/** Parses "ss", "mm:ss" or "hh:mm:ss" (with decimals) into seconds. */
fun segundos(texto: String): Double? {
    val partes = texto.trim().split(":")
    // Blank parts, as in an empty text or "1:", make the whole value null.
    if (partes.isEmpty() || partes.any { it.isBlank() }) return null
    var total = 0.0
    for (parte in partes) {
        // Each part shifts the total up one base-60 place: "1:02.5" gives 1, then 1*60+2.5 = 62.5;
        // "1:02:03" gives 3723.
        total = total * 60 + (parte.toDoubleOrNull() ?: return null)
    }
    return total
}

fun nomeDaManga(fase: RankingPhase, manga: String): String =
    (if (eFinal(fase)) "Final " else "Manga ") + manga

/**
 * A phase counts as finals when its report type name is "Finais" or its title contains "final" in
 * any case.
 */
fun eFinal(fase: RankingPhase): Boolean =
    nomeDaFase(fase.reportType) == "Finais" || fase.title.contains("final", ignoreCase = true)

@Composable
fun SeletorDeVista(opcoes: List<String>, selecionada: Int, onEscolher: (Int) -> Unit) {
    // With fewer than two options there is nothing to choose, so nothing is drawn.
    if (opcoes.size < 2) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The selected chip swaps to white with black text; tapping only reports the index, so the
        // caller holds the selection.
        opcoes.forEachIndexed { indice, opcao ->
            val ativa = indice == selecionada
            Text(
                text = opcao,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (ativa) PitwallWhite else PitwallCardElevated)
                    .clickable { onEscolher(indice) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (ativa) PitwallBlack else PitwallWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
fun CartaoDaManga(grupo: GrupoDaManga, eSeguido: (String) -> Boolean, onSeguir: (String) -> Unit) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = PitwallCard)
    ) {
        val linhas = grupo.linhas
        // The subtitle adds "s" for any count other than one, zero included.
        TituloDoBloco(grupo.nome, "${linhas.size} piloto" + (if (linhas.size == 1) "" else "s"))
        linhas.forEachIndexed { indice, linha ->
            if (indice > 0) {
                HorizontalDivider(modifier = Modifier.padding(start = 58.dp), color = PitwallDivider)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp)
                    .padding(start = 14.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Posicao(linha.posicao.toString())
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = linha.piloto,
                            modifier = Modifier.weight(1f),
                            color = PitwallWhite,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Rows whose result does not count get a "descartada" tag beside the name.
                        if (!linha.conta) {
                            Text(
                                text = "descartada",
                                modifier = Modifier
                                    .background(PitwallDimGray.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                                color = PitwallDimGray,
                                fontSize = 10.sp,
                                maxLines = 1
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PaisCodigo(linha.pais)
                        // Laps and time are joined with " · ", skipping blanks; when both are
                        // blank the row reads "não correu".
                        Text(
                            text = listOfNotNull(
                                linha.voltas.takeIf { it.isNotBlank() }?.let { "$it voltas" },
                                linha.tempo.takeIf { it.isNotBlank() }
                            ).joinToString(" · ").ifBlank { "não correu" },
                            color = PitwallGray,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The best lap shows only if it parses to positive seconds, otherwise a dash,
                    // and turns purple when it is the group's fastest.
                    Text(
                        text = linha.melhor.takeIf { voltaValida(it) != null } ?: "–",
                        color = if (linha.voltaMaisRapida) RacingPurple else PitwallWhite,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = if (linha.voltaMaisRapida) "volta + rápida" else "melhor volta",
                        color = if (linha.voltaMaisRapida) RacingPurple else PitwallDimGray,
                        fontSize = 10.sp
                    )
                }
                // Follow state is looked up and toggled by driver name, so two drivers with the
                // same name share one star.
                SeguirEstrela(eSeguido(linha.piloto)) { onSeguir(linha.piloto) }
            }
        }
    }
}

@Composable
fun LugaresPorManga(lugares: List<Triple<String, Int?, Boolean>>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for ((manga, posicao, conta) in lugares) {
            // A result that does not count is dimmed ahead of everything else, so a dropped win
            // still shows grey.
            val cor = when {
                !conta -> PitwallDimGray
                posicao == 1 -> RacingGreen
                else -> PitwallGray
            }
            // A label reads like "2 1.º", or "2 –" when there is no place, and is struck through
            // when the result does not count.
            Text(
                text = manga + " " + (posicao?.let { "$it.º" } ?: "–"),
                modifier = Modifier
                    .background(cor.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = cor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textDecoration = if (conta) null else TextDecoration.LineThrough
            )
        }
    }
}
