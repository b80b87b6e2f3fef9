/*
 * Looks up a LiveRC race snapshot through the service's liveRcLiveClient and passes its nullable
 * result through unchanged.
 */
package com.elbevo.coach.service

import com.elbevo.coach.domain.model.RaceSnapshot

internal suspend fun PitwallForegroundService.fetchLiveRcSnapshot(
    accountId: String,
    urlId: String
): RaceSnapshot? = liveRcLiveClient.peekSnapshot(accountId, urlId)
