package com.elbevo.coach.presentation.events

import com.elbevo.coach.data.local.FavoriteEventEntity
import com.elbevo.coach.data.remote.EventCard
import java.util.concurrent.CancellationException

/** Executa [bloco] capturando falhas em [Result], sem engolir o cancelamento da coroutine. */
internal inline fun <T> tentarRamo(bloco: () -> T): Result<T> = try {
    Result.success(bloco())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}

/** Mês (1-12) a partir do rótulo Jan…Dec; 0 quando irreconhecível. */
internal fun monthNumber(raw: String): Int {
    val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    // Only the first three letters are compared, ignoring case: "September" gives "sep", index 8,
    // so 9.
    return months.indexOf(raw.lowercase().take(3)).let { if (it < 0) 0 else it + 1 }
}

/**
 * The entity does not store EventCard's fourth argument, so toEventCard fills it with an empty
 * string.
 */
private fun EventCard.toEntity() = FavoriteEventEntity(eventId, name, organizer, location, country, dayFrom, monthFrom, yearFrom)
internal fun FavoriteEventEntity.toEventCard() = EventCard(eventId, name, organizer, "", location, country, dayFrom, monthFrom, yearFrom)
