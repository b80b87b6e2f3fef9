package com.elbevo.coach.engine

import com.elbevo.coach.domain.model.CompetitorTelemetry
import com.elbevo.coach.domain.model.RaceSnapshot

/**
 * Foco do piloto: por transponder ou por nome.
 */
data class FocoDoPiloto(
    val transponder: String? = null,
    val nome: String? = null
) {
    /**
     * Blank strings count as absent, so a focus of only spaces is empty.
     */
    val vazio: Boolean get() = transponder.isNullOrBlank() && nome.isNullOrBlank()

    /**
     * A match on either field is enough. Both sides are trimmed and compared ignoring case.
     */
    fun corresponde(c: CompetitorTelemetry): Boolean =
        (!transponder.isNullOrBlank() && c.transponder.trim()
            .equals(transponder.trim(), ignoreCase = true))
            ||
                (!nome.isNullOrBlank() && c.pilotName.trim().equals(nome.trim(), ignoreCase = true))

    /** Chaves de seguimento dos competidores que correspondem a este foco. */
    fun chavesEm(snapshot: RaceSnapshot): Set<String> =
        snapshot.competitors.filter { corresponde(it) }.map { it.followKey() }.toSet()

    /**
     * A blank key gives an empty focus, which matches no competitor.
     */
    companion object {
        /** Foco a partir de uma chave, usada tanto como transponder como como nome. */
        fun de(chave: String?): FocoDoPiloto =
            if (chave.isNullOrBlank()) FocoDoPiloto() else FocoDoPiloto(transponder = chave, nome = chave)
    }
}
