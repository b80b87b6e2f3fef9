package com.elbevo.coach.data.remote.liverc

import com.elbevo.coach.data.remote.ElbeVoTimingParsers
import com.elbevo.coach.engine.relogioDeProva
import kotlin.math.roundToInt

/** Célula segura: fora do intervalo devolve "". */
internal fun List<String>.getOrEmpty(index: Int): String = getOrNull(index)?.trim() ?: ""

/** Converte um GAP/tempo textual em segundos. Null para valores começados por "L", vazios ou não positivos. */
internal fun String.toGapSeconds(): Double? {
    // Blank or "L"-prefixed text skips parsing and yields null.
    val v = if (isBlank() || startsWith("L")) null else this
    // Zero or negative parsed times also become null, so callers only receive positive seconds.
    return v?.let { ElbeVoTimingParsers.timeToSeconds(it) }?.takeIf { it > 0 }
}

/** Formata segundos, arredondados ao inteiro, no relógio de prova (reutiliza [relogioDeProva]). */
internal fun Double.toClock(): String = relogioDeProva(roundToInt())
