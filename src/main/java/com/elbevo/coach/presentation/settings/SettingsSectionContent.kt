/*
 * Renders the voice-coach settings section: a TTS on/off toggle, a speech-rate slider with its
 * current value, and a diagnostics block with the voice engine state, any audio-output warning and
 * a test-voice button. State is hoisted, so values are read from settings, ttsState and
 * saidaDeAudio, and every user action goes out through a callback; the caller must pass back
 * updated values for the toggle and slider to move. Because the effect is keyed on Unit,
 * onRefreshSaidaDeAudio runs once when the section enters composition, not on every recomposition.
 */
package com.elbevo.coach.presentation.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.engine.SaidaDeAudio
import com.elbevo.coach.engine.TtsState
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed

/**
 * Conteúdo da secção "Coach por voz (TTS pt-PT)" das Definições.
 */
@Composable
@Suppress("LongParameterList")
internal fun ColumnScope.SettingsSectionContent(
    settings: AppSettings,
    onTtsEnabled: (Boolean) -> Unit, onTtsRate: (Float) -> Unit,
    ttsState: TtsState, onRefreshSaidaDeAudio: () -> Unit,
    saidaDeAudio: SaidaDeAudio, onTestVoice: () -> Unit,
) {
    ToggleRow(
        t("definicoes.coach_por_voz"),
        settings.ttsEnabled,
        onTtsEnabled,
    )
    SettingsDivider()
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                t("definicoes.velocidade_fala"),
                color = pitwallWhite,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // Shows the rate with two decimals and a multiplication sign, e.g. 1.2 becomes
            // "1.20×"; the default locale decides the decimal separator.
            Text(
                "%.2f×".format(settings.ttsRate),
                color = racingGreen,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
        }
        // Seven steps split the 0.8–1.6 range into eight equal intervals of 0.1, so the thumb
        // snaps to nine values (0.8, 0.9, … 1.6), and each of them reaches onTtsRate.
        Slider(
            value = settings.ttsRate,
            onValueChange = onTtsRate,
            valueRange = 0.8f..1.6f,
            steps = 7,
            colors =
                SliderDefaults.colors(
                    thumbColor = racingGreen,
                    activeTrackColor = racingGreen,
                    inactiveTrackColor = pitwallDivider,
                ),
        )
    }
    SettingsDivider()
    // Diagnóstico de voz + saída de áudio + "testar a voz".
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Used as an expression, this when must cover every TtsState value; each state maps to a
        // translated label and a colour, green for ready, amber for starting or missing language,
        // red for no engine.
        val (estadoVoz, corVoz) =
            when (ttsState) {
                TtsState.PRONTO -> t("definicoes.voz_pronta") to racingGreen
                TtsState.A_ARRANCAR -> t("definicoes.voz_a_arrancar") to racingAmber
                TtsState.SEM_IDIOMA -> t("definicoes.voz_sem_idioma") to racingAmber
                TtsState.SEM_MOTOR -> t("definicoes.voz_sem_motor") to racingRed
            }
        // Refresca a saída de áudio ao entrar na secção.
        LaunchedEffect(Unit) { onRefreshSaidaDeAudio() }
        Text(estadoVoz, color = corVoz, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The output line appears only when the audio output is reported as not fine.
        if (!saidaDeAudio.tudoBem) {
            val linhaSaida =
                when {
                    // Branch order matters: the combined case must come first, so zero volume with
                    // a known device yields "<sound goes out through> <device> · <volume at zero>"
                    // instead of only the volume text.
                    saidaDeAudio.volumeZero && saidaDeAudio.dispositivo != null ->
                        "${t("definicoes.som_sai_por")} ${saidaDeAudio.dispositivo} · ${t(
                            "definicoes.volume_a_zero",
                        )}"
                    saidaDeAudio.volumeZero -> t("definicoes.volume_a_zero")
                    else -> "${t("definicoes.som_sai_por")} ${saidaDeAudio.dispositivo}"
                }
            Text(linhaSaida, color = racingAmber, fontSize = 11.sp)
        }
        // The button is enabled in every TTS state; the callback decides what a test does.
        OutlinedButton(onClick = onTestVoice, modifier = Modifier.fillMaxWidth()) {
            Text(t("definicoes.testar_voz"))
        }
    }
}
