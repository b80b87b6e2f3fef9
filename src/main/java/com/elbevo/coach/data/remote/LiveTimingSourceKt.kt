@file:JvmName("LiveTimingSourceKt")

package com.elbevo.coach.data.remote

import com.elbevo.coach.data.dto.EventDto
import com.elbevo.coach.data.dto.toDomain
import com.elbevo.coach.domain.model.RaceHeader
import com.elbevo.coach.domain.model.RaceSnapshot

/** Adapter puro (DTO → dominio). */
fun EventDto.toRaceSnapshot(): RaceSnapshot {
    val md = metadata
    // "Manga" con las partes no vacías de la jerarquía, unidas por ·: sección · grupo.
    // Se omiten las partes en blanco para no dejar separadores colgando. Si ambas
    // vinieran vacías, se usa [section] como último recurso.
    val section = listOfNotNull(
        md?.sectionName?.takeIf { it.isNotBlank() },
        md?.group?.takeIf { it.isNotBlank() },
    )
        .joinToString(" · ")
        .ifBlank { md?.section ?: "" }
    // Missing metadata gives empty strings, 0 percent and not started; the race counts as started
    // only when raceState is exactly "rsStarted".
    val header = RaceHeader(
        eventName = md?.name.orEmpty(),
        sessionName = section,
        raceTime = md?.raceTime.orEmpty(),
        elapsed = md?.currentTime.orEmpty(),
        remaining = md?.remainingTime.orEmpty(),
        countdown = md?.countdown.orEmpty(),
        percentage = md?.percentage ?: 0,
        isRunning = md?.raceState == "rsStarted",
    )
    // Missing config hides both: the top-N column needs more than one best lap, and the pit shows only
    // when pitLoop is 1.
    return RaceSnapshot(
        header = header,
        competitors = data.map { it.toDomain() },
        showTopN = (config?.nrOfBestLaps ?: 0) > 1,
        showPit = (config?.pitLoop ?: 0) == 1,
    )
}
