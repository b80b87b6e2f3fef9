/*
 * Tests FilaDeFala, the speech queue. Priority phrases go ahead of the others, and a keyed phrase
 * replaces an older one with the same key. The oldest non-priority phrase is dropped above the
 * ceiling, and expired phrases are skipped when read. esvaziar drains the queue through
 * proximaQueAindaValha at a given time, and the counters record why phrases left.
 */
package com.elbevo.coach.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FilaDeFalaTest {

    /**
     * generateSequence stops at the first null, so this reads until nothing valid remains at
     * agoraMs.
     */
    private fun FilaDeFala.esvaziar(agoraMs: Long = 0L) =
        generateSequence { proximaQueAindaValha(agoraMs) }.map { it.texto }.toList()

    @Test
    fun priorityPhrasesJumpTheOthersButKeepTheirOwnOrderAndAKeyKeepsOnlyTheNewest() {
        val fila = FilaDeFala()
        fila.enfileirar(FraseEnfileirada("volta"))
        fila.enfileirar(FraseEnfileirada("gap 1", chave = "gap"))
        fila.enfileirar(FraseEnfileirada("bandeira", prioritaria = true))
        fila.enfileirar(FraseEnfileirada("colado", prioritaria = true))
        fila.enfileirar(FraseEnfileirada("gap 2", chave = "gap"))
        // "gap 2" replaces "gap 1" instead of joining it, and that replacement is counted once.
        assertEquals(1, fila.substituidasPorMaisRecente)
        // The two priority phrases lead in the order queued, then the rest follow, with the keyed
        // phrase after "volta".
        assertEquals(listOf("bandeira", "colado", "volta", "gap 2"), fila.esvaziar())
    }

    @Test
    fun overTheCeilingTheOldestNonPriorityPhraseLeavesAndOldPhrasesAreDropped() {
        val fila = FilaDeFala(maximo = 2)
        fila.enfileirar(FraseEnfileirada("a"))
        fila.enfileirar(FraseEnfileirada("urgente", prioritaria = true, duracaoMs = 1500))
        fila.enfileirar(FraseEnfileirada("b", duracaoMs = 500))
        // A third phrase exceeds maximo 2, so the oldest non-priority phrase "a" is dropped. The
        // remaining durations sum to 1500 + 500 = 2000 ms.
        assertEquals(listOf(1L, 2000L), listOf(fila.deitadasForaPorTecto.toLong(), fila.duracaoTotalMs()))
        assertEquals(listOf("urgente", "b"), fila.esvaziar())

        // Born at 1000 ms and valid for 3000 ms, "velha" expires at 4000. Read at 4001 it is
        // dropped and counted by age, while "sempre", with no validity given, survives.
        fila.enfileirar(FraseEnfileirada("velha", validadeMs = 3000, nascidaEmMs = 1000))
        fila.enfileirar(FraseEnfileirada("sempre"))
        assertEquals(listOf("sempre"), fila.esvaziar(agoraMs = 4001))
        assertEquals(1, fila.deitadasForaPorIdade)
        assertNull(fila.proximaQueAindaValha(0))
    }
}
