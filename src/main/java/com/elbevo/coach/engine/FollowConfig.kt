package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage

/** Configuração do "seguir" para o Follow Announcer. */
data class FollowConfig(
    val mode: FollowMode = FollowMode.OFF,
    val keys: Set<String> = emptySet(),
    val language: AppLanguage = AppLanguage.PT,
    val sayPosition: Boolean = true,
    val sayCarNumber: Boolean = true,
    val sayPilotName: Boolean = true,
    val sayLapTime: Boolean = true,
    val sayRivalGap: Boolean = true,
    val sayFrontGap: Boolean = true,
    val sayBackGap: Boolean = true,
    val pilotNameStyle: PilotNameStyle = PilotNameStyle.FULL,
    val dizerBordasDaManga: Boolean = true,
)
