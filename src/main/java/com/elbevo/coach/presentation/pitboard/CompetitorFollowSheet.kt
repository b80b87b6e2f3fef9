/*
 * Shows a bottom sheet of actions for one competitor on the pit board, built from a
 * CompetitorTelemetry snapshot and flags passed in by the caller. The sheet keeps no state of its
 * own: selection, follow status and view mode all live with the caller and change only through the
 * callbacks. The header shows the car badge, the pilot name and a stats line whose gap text
 * compares the car's laps with the leader's. Each choice made in the sheet calls onPickMe, then
 * onModeChange where present, then onDismiss, so the caller sees the car change before the mode
 * does and the sheet closes last.
 */
package com.elbevo.coach.presentation.pitboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CropPortrait
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallCard
import com.elbevo.coach.presentation.theme.pitwallDimGray
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import java.util.Locale

/**
 * Portuguese locale for the gap figure, so decimals use a comma separator, e.g. 3.456 seconds
 * becomes "3,46".
 */
private val PT = Locale("pt", "PT")

/**
 * Renders the sheet; onModeChange is nullable, and when it is null both the mode switch on the
 * primary button and the whole mode selector are left out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CompetitorFollowSheet(
    competitor: CompetitorTelemetry,
    isMe: Boolean,
    isFollowed: Boolean,
    leaderLaps: Int,
    onPickMe: () -> Unit,
    onFollowToggle: () -> Unit,
    /**
     * Opcional — quando preenchido, o sheet ganha um seletor da
     * visualização (Compacta / Média / Completa).
     */
    onModeChange: ((PitBoardMode) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Swiping the sheet away or tapping outside it calls the same onDismiss that the buttons call
    // after their own actions.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = pitwallCard,
        contentColor = pitwallWhite,
    ) {
        // The two padding modifiers add up, so the bottom inset is 8 + 32 = 40dp while the top
        // stays at 8dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── Header do carro ──
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Badge do número
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(racingAmber)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    // A positive car number wins; with carNumber 7 the badge reads "#7", and with
                    // carNumber 0 at position 3 it falls back to "P3".
                    Text(
                        text = if (competitor.carNumber > 0) "#${competitor.carNumber}" else "P${competitor.position}",
                        color = pitwallBlack,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                // Weight 1f gives this column whatever width the badge and the optional ATIVO tag
                // leave over.
                Column(modifier = Modifier.weight(1f)) {
                    // Limited to one line and ellipsized, so a long name cannot push the header
                    // taller.
                    Text(
                        text = competitor.pilotName.uppercase(),
                        color = pitwallWhite,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Stats secundários: posição, voltas, última, gap
                    val carLaps = competitor.completedLaps
                    // Whole laps this car trails the leader; leaderLaps 42 and completedLaps 40
                    // give 2.
                    val carBehind = leaderLaps - carLaps
                    // Branches are checked in order, so a car at position 1 or lower always reads
                    // "Líder", even if its lap count is behind.
                    val gapText = when {
                        competitor.position <= 1 -> "Líder"
                        // Being laps down takes priority over a time gap; carBehind 2 gives "+2L",
                        // and a zero or negative value falls through to the seconds gap.
                        carBehind >= 1 -> "+${carBehind}L"
                        (competitor.gapToFirstSec ?: 0.0) > 0.0 -> "+" + String.format(PT, "%.2f", competitor.gapToFirstSec!!)
                        else -> "—"
                    }
                    // A position of 0 or below prints as "P-". The gap text comes last, e.g. "P3 ·
                    // 40 voltas · Últ: … · +2L".
                    Text(
                        text = "P${if (competitor.position > 0) competitor.position else "-"} · $carLaps voltas · Últ: ${fmtLap(competitor.lastLapSec)} · $gapText",
                        color = pitwallGray,
                        fontSize = 12.sp,
                    )
                }
                // The ATIVO tag depends only on the caller's isMe flag and is not tied to the
                // button below being pressed.
                if (isMe) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(racingGreen.copy(alpha = 0.2f))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            "ATIVO",
                            color = racingGreen,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Separates the read-only header from the action buttons.
            HorizontalDivider(color = pitwallDimGray.copy(alpha = 0.3f))

            // ── Botão primário: tornar este o carro ativo ──
            Button(
                onClick = {
                    onPickMe()
                    // Quando o usuário escolhe um carro, muda o mode pra Médio.
                    onModeChange?.invoke(PitBoardMode.MEDIUM)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = racingGreen,
                    contentColor = pitwallBlack,
                ),
                shape = RoundedCornerShape(10.dp),
            ) {
                // The label always uses carNumber, so a car with number 0 shows "#0" here even
                // though its badge shows the position.
                Text(
                    "TORNAR #${competitor.carNumber} O CARRO ATIVO",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // ── Toggle de seguir ──
            OutlinedButton(
                onClick = onFollowToggle,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (isFollowed) racingAmber else pitwallWhite,
                ),
                border = BorderStroke(
                    1.dp,
                    if (isFollowed) racingAmber else pitwallDimGray,
                ),
                shape = RoundedCornerShape(10.dp),
            ) {
                // isFollowed comes from the caller and onFollowToggle only reports the click. The
                // label, text colour and border change only once the caller recomposes with the
                // new value.
                Text(
                    if (isFollowed) "✓ SEGUINDO (ESTE CARRO ROLA AGORA)"
                    else "SEGUIR — VIRE AUTOMATICAMENTE QUANDO ESTE CARRO PASSAR",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // ── Seletor de modo (só aparece se onModeChange fornecido) ──
            if (onModeChange != null) {
                // The selector appears only when onModeChange is non-null, and inside this block
                // that parameter is smart-cast to non-null.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Section caption, spaced out with 1sp letter spacing.
                    Text(
                        "VER ESTE CARRO EM MODO:",
                        color = pitwallDimGray,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                    // Top alignment keeps the three option tiles level even if their contents
                    // differ in height.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cada modo é um botão com ícone + label curto.
                        data class ModeOpt(val mode: PitBoardMode, val label: String, val icon: ImageVector)
                        // List order sets the left-to-right order of the tiles. Each tile gets
                        // weight 1f, so they split the row width into equal thirds.
                        val opts = listOf(
                            ModeOpt(PitBoardMode.COMPACT, "Compacta", Icons.Default.CropPortrait),
                            ModeOpt(PitBoardMode.MEDIUM,  "Média",    Icons.Default.Dashboard),
                            ModeOpt(PitBoardMode.FULL,    "Completa", Icons.Default.Fullscreen),
                        )
                        // Each tile applies clip and background before clickable and padding, so
                        // the tap area and ripple cover the whole rounded tile.
                        opts.forEach { opt ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(pitwallBlack)
                                    .clickable {
                                        // Seta o carro primeiro, depois troca
                                        // o mode e fecha o sheet.
                                        onPickMe()
                                        // Unlike the primary button, which always requests MEDIUM,
                                        // this passes the tile's own mode, so picking "Completa"
                                        // sets the car and then FULL.
                                        onModeChange.invoke(opt.mode)
                                        // Closes the sheet only after both callbacks have run.
                                        onDismiss()
                                    }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Stacks the icon above its label, centred in the tile.
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // The icon has no content description, so the label below is
                                    // the only text for this option.
                                    Icon(
                                        imageVector = opt.icon,
                                        contentDescription = null,
                                        tint = racingGreen,
                                        modifier = Modifier.size(20.dp),
                                    )
                                    // Small fixed gap between the icon and the label.
                                    Spacer(Modifier.height(3.dp))
                                    // Short label for the mode this tile sets.
                                    Text(
                                        opt.label,
                                        color = pitwallWhite,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
