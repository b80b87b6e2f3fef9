/*
 * The refresh entry point performs no work, and its Nothing? return type allows only null.
 */
package com.elbevo.coach.service

internal suspend fun PitwallForegroundService.refreshNow(): Nothing? = null
