package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.domain.model.CompetitorTelemetry
import kotlin.math.abs

/**
 * Not read anywhere in this file.
 */
private const val COMPETITOR_LAP_HISTORY_LIMIT = 5

private const val FATIA_DA_VOLTA = 0.4

private const val FOLGA_PARA_REGRESSAR = 0.8

private const val ORCAMENTO_MAXIMO_SEC = 12.0

private const val ORCAMENTO_MINIMO_SEC = 6.0

const val P_ANALISE = 8

const val P_FRENTE = 4

const val P_LIDER = 7

const val P_PASSAGEM = 1

const val P_POSICAO = 2

const val P_RARO = 3

const val P_RIVAL = 5

const val P_TRAS = 6

/** A taxa de fala a que [SEG_POR_CARACTERE_FALADO] foi medido. */
const val RATE_DA_MEDICAO = 1.18f

/** Segundos de fala por caractere, à [RATE_DA_MEDICAO]. */
const val SEG_POR_CARACTERE_FALADO = 0.0725

private const val VOLTA_TIPICA_SEC = 30.0

/**
 * O tempo aproximado que o enunciado leva a ser dito, corrigido pela taxa de fala.
 */
fun duracaoFaladaSec(texto: String, rate: Float = RATE_DA_MEDICAO): Double =
    texto.length * SEG_POR_CARACTERE_FALADO * (RATE_DA_MEDICAO / rate)

/** "volta"/"voltas" no idioma escolhido, conforme a quantidade. */
fun palavraVoltas(quantas: Int, language: AppLanguage): String = when (language) {
    // Only exactly 1 takes the singular; 0 and negatives read as plural, e.g. 0 → "voltas".
    AppLanguage.PT -> if (quantas == 1) "volta" else "voltas"
    AppLanguage.ES -> if (quantas == 1) "vuelta" else "vueltas"
    AppLanguage.FR -> if (quantas == 1) "tour" else "tours"
    AppLanguage.EN -> if (quantas == 1) "lap" else "laps"
}

/**
 * "uma", "duas", "una", "dos" — à frente de *volta* e *posição*. Só português e
 * castelhano têm género a acertar; nas outras línguas fica o algarismo.
 */
fun numeroFeminino(quantos: Int, language: AppLanguage): String = when (language) {
    AppLanguage.PT -> when (quantos) {
        // Above 2, and for 0 or negatives, the digits are used, e.g. 3 → "3", so "3 voltas".
        1 -> "uma"; 2 -> "duas"; else -> "$quantos"
    }
    AppLanguage.ES -> when (quantos) {
        1 -> "una"; 2 -> "dos"; else -> "$quantos"
    }
    else -> "$quantos"
}

/** "duas voltas", "una vuelta", "3 laps". */
fun contagemDeVoltas(quantas: Int, language: AppLanguage): String =
    "${numeroFeminino(quantas, language)} ${palavraVoltas(quantas, language)}"

/**
 * The sign of delta picks gain or loss, and its absolute value picks the wording. For example,
 * delta -2 in PT gives "Perdeste duas posições, " followed by the ordinal. Any delta that isn't
 * positive takes the loss branch.
 */
fun fraseDeMudancaDePosicao(delta: Int, posicao: Int, language: AppLanguage): String {
    val ordinal = ordinalWord(posicao, language)
    val n = abs(delta)
    return if (delta > 0) when {
        // A single-place gain uses a fixed phrase with no count. The ordinal ends the sentence
        // directly, without a comma.
        n == 1 -> when (language) {
            AppLanguage.PT -> "Passaste para $ordinal"
            AppLanguage.ES -> "Has pasado a $ordinal"
            AppLanguage.FR -> "Tu passes $ordinal"
            AppLanguage.EN -> "You moved up to $ordinal"
        }
        else -> when (language) {
            AppLanguage.PT -> "Subiste ${numeroFeminino(n, language)} posições, $ordinal"
            AppLanguage.ES -> "Has subido ${numeroFeminino(n, language)} posiciones, $ordinal"
            // French and English have no gender to match, so the count stays in digits.
            AppLanguage.FR -> "Tu gagnes $n places, $ordinal"
            AppLanguage.EN -> "You moved up $n positions, $ordinal"
        }
    } else when {
        n == 1 -> when (language) {
            AppLanguage.PT -> "Perdeste uma posição, $ordinal"
            AppLanguage.ES -> "Has perdido una posición, $ordinal"
            AppLanguage.FR -> "Tu as perdu une position, $ordinal"
            AppLanguage.EN -> "You lost a position, $ordinal"
        }
        else -> when (language) {
            AppLanguage.PT -> "Perdeste ${numeroFeminino(n, language)} posições, $ordinal"
            AppLanguage.ES -> "Has perdido ${numeroFeminino(n, language)} posiciones, $ordinal"
            AppLanguage.FR -> "Tu as perdu $n places, $ordinal"
            AppLanguage.EN -> "You lost $n positions, $ordinal"
        }
    }
}

/**
 * A identidade do outro carro, pronta a encaixar num enunciado: o transponder,
 * ou o nome do piloto quando o transponder vem vazio.
 */
fun identidadeParaVoz(competitor: CompetitorTelemetry): String =
    competitor.transponder.trim().takeIf { it.isNotBlank() }
        ?: competitor.pilotName.trim()

/** Antepõe o artigo ao nome genérico; em português fica sem artigo. */
fun comArtigo(generico: String, language: AppLanguage): String = when (language) {
    AppLanguage.PT -> generico
    AppLanguage.ES -> "el $generico"
    AppLanguage.EN -> "the $generico"
    // French always gets "la", whatever the noun.
    AppLanguage.FR -> "la $generico"
}

/**
 * A volta para comparar com o intervalo: a média, ou a última quando a média
 * não é conhecida.
 */
fun voltaDeReferenciaSec(competitor: CompetitorTelemetry): Double =
    competitor.averageLapSec.takeIf { it > 0 } ?: competitor.lastLapSec

/** O intervalo é maior do que a volta de referência do rival. */
fun foraDeAlcance(gapSec: Double?, voltaDeReferenciaSec: Double): Boolean =
    gapSec != null && voltaDeReferenciaSec > 0 && gapSec > voltaDeReferenciaSec
