package com.elbevo.coach.ios

import com.elbevo.coach.data.remote.everlaps.EverlapsLiveState
import com.elbevo.coach.data.remote.everlaps.EverlapsProto
import com.elbevo.coach.domain.model.RaceSnapshot

/**
 * Bridge a EverLaps directo para iOS: conserva el estado acumulado entre
 * fotogramas.
 */
class EverlapsLiveRunner {

    private val state = EverlapsLiveState()

    /** Aplica un fotograma binario; devuelve la última carrera producida, o null si no hubo o el fotograma no es válido. */
    fun onFrame(bytes: ByteArray): RaceSnapshot? {
        return try {
            var latest: RaceSnapshot? = null
            for (message in EverlapsProto.decode(bytes).messages) {
                // A frame may carry several messages; all update the state, but only the last
                // snapshot produced is returned.
                state.apply(message)?.let { latest = it }
            }
            latest
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: IllegalStateException) {
            null
        }
    }

    /** Pilotos resueltos hasta el momento, para armar la lista. */
    fun pilots(): List<EverlapsPilot> = state.drivers().map { driver ->
        EverlapsPilot(
            uid = driver.uid,
            nick = driver.nick.ifBlank {
                // Fallback order is nick, then name plus surname, then a label built from the uid.
                listOf(driver.name, driver.surname).joinToString(" ").trim()
                    .ifBlank { "Piloto ${driver.uid}" }
            },
            carNumber = driver.carNumber ?: 0,
            transponder = driver.transponders.firstOrNull()?.toString() ?: "ev-uid-${driver.uid}",
        )
    }
}
