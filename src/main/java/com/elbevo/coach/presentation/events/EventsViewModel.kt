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

/**
 * The entity does not store EventCard's fourth argument, so toEventCard fills it with an empty
 * string.
 */
private fun EventCard.toEntity() = FavoriteEventEntity(eventId, name, organizer, location, country, dayFrom, monthFrom, yearFrom)
internal fun FavoriteEventEntity.toEventCard() = EventCard(eventId, name, organizer, "", location, country, dayFrom, monthFrom, yearFrom)
