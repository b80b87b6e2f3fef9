/*
 * Outcomes of a refresh, paired with a timestamp in RefreshOutcome.
 */
package com.elbevo.coach.data.repository

enum class RefreshResult { UPDATED, ALREADY_FRESH, FAILED }
