/*
 * Builds the content of an event's Schedule, Participants and Info tabs. SeparadorHorarios and
 * SeparadorInscritos switch on a load state: Idle and Loading show ACarregar, Error shows Falhou
 * with a retry callback, and Success shows a LazyColumn whose bottom padding is FOLGA_DO_BOTAO.
 * The schedule marks the row under way by comparing today's date with the day's label and the
 * current time with each row's start. SeparadorInfo picks each header value from EventMetadata,
 * falling back to EventCard, and hands the results to ConteudoDosSeparadores. construirSeparadores
 * appends the Info items to a LazyListScope in a fixed order.
 */
package com.elbevo.coach.presentation.detail

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.data.remote.LiveStatus
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.data.remote.RaceClass
import com.elbevo.coach.data.remote.ScheduleDay
import com.elbevo.coach.data.remote.ScheduleItem
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallCardElevated
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.statusInProgress
import com.elbevo.coach.presentation.theme.statusLive
import com.elbevo.coach.presentation.theme.statusPending
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

// --- Horários -----------------------------------------------------------------------------

/** O programa por dia; com vários dias, um seletor escolhe o dia. As linhas da classe escolhida destacam-se. */
@Composable
fun SeparadorHorarios(estado: ScheduleState, classe: RaceClass?, onTentar: () -> Unit) {
    // Idle and Loading share the loading view. Error passes onTentar on so the user can retry.
    when (estado) {
        is ScheduleState.Idle,
        is ScheduleState.Loading -> ACarregar()
        is ScheduleState.Error -> Falhou(estado.message, onTentar)
        is ScheduleState.Success -> {
            // Days without rows are dropped before any indexing, so the selector and diaSel count
            // only days that have something to show.
            val dias = estado.days.filter { it.items.isNotEmpty() }
            if (dias.isEmpty()) {
                // Shown when every day is empty, not only when no days arrived at all.
                SemNada("Ainda sem horários", "O organizador publica o programa antes da prova.")
            } else {
                // The state is keyed on the day count, so a change in the number of non-empty days
                // resets the choice to the first day.
                var diaSel by remember(dias.size) { mutableIntStateOf(0) }
                // Clamps the choice into range: with three days and diaSel at 5, the third day is
                // shown.
                val dia = dias[diaSel.coerceIn(0, dias.lastIndex)]
                Column(Modifier.fillMaxSize()) {
                    // The labels come from rotuloDoDia. Picking one writes diaSel, which
                    // recomposes the screen with that day.
                    SeletorDeFase(dias.map { rotuloDoDia(it) }, diaSel) { diaSel = it }
                    // The top padding is 12.dp when there is one day and 0 when there are two or
                    // more.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = if (dias.size < 2) 12.dp else 0.dp, bottom = FOLGA_DO_BOTAO),
                    ) {
                        // The whole day goes into a single lazy item, so its rows are composed
                        // together rather than one by one.
                        item {
                            // The class name is empty when no class is chosen. indiceADecorrer
                            // gives the index of the row under way, or -1.
                            SeparadorHorariosItemContent(dias, dia, dia.items, classe?.name.orEmpty(), indiceADecorrer(dia))
                        }
                    }
                }
            }
        }
    }
}

/** O nome do dia: o título da folha, ou a data quando não há título. */
fun rotuloDoDia(dia: ScheduleDay): String = dia.title.ifBlank { dia.date }.trim()

/**
 * A linha que decorre agora: só num dia cujo rótulo traz a data de hoje ("Sat 14.06."), a última
 * linha que já começou. -1 quando não há nenhuma.
 */
private fun indiceADecorrer(dia: ScheduleDay): Int {
    // Today as "dd.MM.": 14 June gives "14.06.". It is matched as a substring of the date or
    // title, so "Sat 14.06." matches whatever the weekday text.
    val hoje = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM."))
    // On any other day no row counts as under way.
    if (!dia.date.contains(hoje) && !dia.title.contains(hoje)) return -1
    val agora = LocalTime.now()
    // Each time is trimmed and left-padded with '0' to five characters, so "9:30" parses as 09:30;
    // a time that fails to parse never counts. indexOfLast takes the last row in list order that
    // has already started: at 10:15, with rows at 09:00, 10:00 and 11:00, it gives 1.
    return dia.items.indexOfLast { item ->
        runCatching { LocalTime.parse(item.time.trim().padStart(5, '0')) }.getOrNull()?.let { !it.isAfter(agora) } == true
    }
}

/**
 * One schedule row: the start and optional end time, a title, a detail line and, for the row under
 * way, a tag.
 */
@Composable
internal fun LinhaDoHorario(item: ScheduleItem, ehFavorita: Boolean, ehADecorrer: Boolean) {
    // The tint comes before heightIn and padding, so it fills the whole row, padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (ehADecorrer) Modifier.background(racingGreen.copy(alpha = 0.10f)) else Modifier)
            .heightIn(min = 52.dp)
            .padding(start = 14.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(62.dp)) {
            Text(item.time, color = if (ehADecorrer) racingGreen else pitwallWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            if (item.end.isNotBlank()) Text(item.end, color = pitwallDimGray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Column(Modifier.weight(1f)) {
            // The title is the class, or the label when the class is blank. A favourite row shows
            // it in amber and bold.
            Text(
                item.raceClass.ifBlank { item.label },
                color = if (ehFavorita) racingAmber else pitwallWhite,
                fontSize = 14.sp,
                fontWeight = if (ehFavorita) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The label is used only when the class took the title, and the comment only when it
            // differs from the label. Blanks are dropped and the rest joined with " · ": class
            // "GT", label "Final A", comment "Heat 2" gives "Final A · Heat 2".
            val detalhe = listOf(item.label.takeIf { item.raceClass.isNotBlank() }.orEmpty(), item.comment.takeIf { it != item.label }.orEmpty())
                .filter { it.isNotBlank() }.joinToString(" · ")
            if (detalhe.isNotBlank()) Text(detalhe, color = pitwallGray, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The tag text is the same translated key that SeparadorInfo uses for PENDING.
        if (ehADecorrer) {
            Text(
                t("eventos.status_a_decorrer"), color = racingGreen, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.background(racingGreen.copy(alpha = 0.14f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
    }
}

// --- Inscritos ----------------------------------------------------------------------------

/** Os inscritos da classe, os seguidos primeiro; a estrela segue/deixa de seguir o piloto. */
@Composable
fun SeparadorInscritos(
    estado: ParticipantsState,
    onTentar: () -> Unit,
    eSeguido: (Participant) -> Boolean,
    onSeguir: (Participant) -> Unit,
) {
    // The same state handling as the schedule tab.
    when (estado) {
        is ParticipantsState.Idle,
        is ParticipantsState.Loading -> ACarregar()
        is ParticipantsState.Error -> Falhou(estado.message, onTentar)
        is ParticipantsState.Success -> {
            if (estado.participants.isEmpty()) {
                SemNada(t("selecao.sem_inscritos_titulo"), t("selecao.sem_inscritos_subtitulo"))
            } else {
                // Ordered by InscritosSeguidoComparator, built from the same eSeguido the rows
                // use. sortedWith is stable, so entries the comparator treats as equal keep their
                // incoming order.
                val lista = estado.participants.sortedWith(InscritosSeguidoComparator(eSeguido))
                // Built once per composition and shared by every row.
                val conteudo = InscritosItemContent(lista, eSeguido, onSeguir)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = FOLGA_DO_BOTAO),
                ) {
                    // Singular only for exactly one: "1 piloto", "3 pilotos".
                    item { TituloDoBloco("Inscritos", "${lista.size} piloto" + (if (lista.size == 1) "" else "s")) }
                    // The key joins index, car number and name, for example "0#12#Ana". The index
                    // keeps keys unique when two entries share a number and name, but a row moved
                    // by re-sorting gets a new key.
                    items(
                        lista.size,
                        key = InscritosKeyLambda(lista) { i, p -> "$i#${p.carNumber}#${p.name}" },
                        contentType = InscritosContentTypeLambda(lista),
                    ) { i -> with(conteudo) { Content(i) } }
                }
            }
        }
    }
}

@Composable
internal fun LinhaDoInscrito(inscrito: Participant, seguido: Boolean, onSeguir: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(pitwallCard).heightIn(min = 56.dp).padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank car number shows a dash.
        Text(
            inscrito.carNumber.ifBlank { "–" },
            color = racingAmber, fontSize = 14.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
            modifier = Modifier.background(pitwallCardElevated, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 6.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(inscrito.name, color = pitwallWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PaisCodigo(inscrito.country)
                // weight with fill = false lets a long club name shrink and ellipsize instead of
                // pushing the transponder out, without taking spare width.
                if (inscrito.club.isNotBlank()) Text(inscrito.club, color = pitwallGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (inscrito.transponder.isNotBlank()) Text(transponderLimpo(inscrito.transponder), color = pitwallDimGray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // The star's look comes from seguido, and a tap calls onSeguir.
        SeguirEstrela(seguido, onSeguir)
    }
}

// --- Info ---------------------------------------------------------------------------------

/** Os dados do evento, as inscrições, as classes (tocar numa escolhe-a) e o relatório no browser. */
@Composable
fun SeparadorInfo(
    evento: EventCard,
    info: EventMetadata?,
    classes: List<RaceClass>,
    classe: RaceClass?,
    onClasse: (RaceClass) -> Unit,
) {
    // LocalContext can only be read during composition, so it is read here and passed down to the
    // list content.
    val context = LocalContext.current
    // Checked in order: LIVE, then PENDING (shown with the in-progress label), then the metadata's
    // own state text in the pending colour. Otherwise there is no status.
    val estado: Pair<String, Color>? = when {
        evento.liveStatus == LiveStatus.LIVE -> t("eventos.status_ao_vivo") to statusLive
        evento.liveStatus == LiveStatus.PENDING -> t("eventos.status_a_decorrer") to statusInProgress
        // info!! is reached only with metadata present, because isNullOrBlank is true for null.
        !info?.state.isNullOrBlank() -> info!!.state to statusPending
        else -> null
    }
    // Start and end dates come from the metadata, with blanks dropped and equal values merged:
    // "12.06." and "14.06." give "12.06. – 14.06.". When both are blank or there is no metadata,
    // it uses the card's day, month and year, joined by spaces.
    val datas = info?.let { listOf(it.startDate, it.endDate).filter { d -> d.isNotBlank() }.distinct().joinToString(" – ") }
        ?.ifBlank { null } ?: listOf(evento.dayFrom, evento.monthFrom, evento.yearFrom).joinToString(" ").trim()
    // The place is the metadata's hostName, or else the card's location and country joined by ",
    // ", with blanks dropped.
    val local = info?.hostName?.ifBlank { null } ?: listOf(evento.location, evento.country).filter { it.isNotBlank() }.joinToString(", ")
    val organizador = info?.organizer?.ifBlank { null } ?: evento.organizer
    // All values are worked out before ConteudoDosSeparadores, which supplies the list content.
    // The title is the metadata's event name, or the card's name when it is blank.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = FOLGA_DO_BOTAO),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = ConteudoDosSeparadores(
            info, classes, evento, info?.eventName?.ifBlank { null } ?: evento.name,
            estado, datas, local, organizador, classe, onClasse, context,
        ),
    )
}

/** Enche a lista do separador Info: evento, inscrições (se abertas), classes e o botão do relatório. */
fun construirSeparadores(
    info: EventMetadata?,
    lista: List<RaceClass>,
    evento: EventCard,
    nome: String,
    estado: Pair<String, Color>?,
    datas: String,
    local: String,
    organizador: String,
    classe: RaceClass?,
    callback: (RaceClass) -> Unit,
    context: Context,
    scope: LazyListScope,
) {
    // The event block is always first.
    scope.item { InfoItemContent(nome, estado, datas, local, organizador, info) }
    // Needs both metadata and registrationEnabled.
    if (info != null && info.registrationEnabled) scope.item { InfoInscricoesItem(info) }
    // Left out when the event has no classes. ClassesItem gets the selected class so it can mark
    // it.
    if (lista.isNotEmpty()) scope.ClassesItem(lista, classe, callback)
    // The report item is always last.
    scope.VerRelatorioItem(context, evento)
}

/** Um bloco do separador Info: cartão com o título em faixa e o conteúdo por baixo. */
@Composable
fun Bloco(titulo: String, conteudo: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = pitwallCard),
    ) {
        TituloDoBloco(titulo)
        // conteudo runs inside this Column, so its children stack under the title strip.
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), content = conteudo)
    }
}

/** Um dado rotulado; um valor em branco mostra um traço. */
@Composable
fun Dado(rotulo: String, valor: String) {
    // The label is a fixed 96.dp, so values in consecutive rows line up, and the value takes the
    // rest of the width.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(rotulo, color = pitwallDimGray, fontSize = 12.sp, modifier = Modifier.width(96.dp))
        Text(valor.ifBlank { "–" }, color = pitwallWhite, fontSize = 13.sp, modifier = Modifier.weight(1f))
    }
}
