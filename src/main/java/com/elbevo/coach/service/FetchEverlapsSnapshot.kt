/*
 * Looks up an Everlaps race snapshot through the service's everlapsLiveClient and passes its
 * nullable result through unchanged.
 */
package com.elbevo.coach.service

import com.elbevo.coach.domain.model.RaceSnapshot

internal suspend fun PitwallForegroundService.fetchEverlapsSnapshot(
    everlapsId: Int,
    liveVersion: Int
): RaceSnapshot? = everlapsLiveClient.peekSnapshot(everlapsId, liveVersion)
