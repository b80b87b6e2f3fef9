/*
 * Wraps a list of AlertRule for serialization; a payload without the alertRules key decodes as an
 * empty list.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
data class AlertRulesResponse(
    val alertRules: List<AlertRule> = emptyList()
)
