/*
 * Wraps one AlertRule in a single-property object for kotlinx serialization.
 */
package com.elbevo.coach.session

import kotlinx.serialization.Serializable

@Serializable
internal data class AlertRuleEnvelope(val alertRule: AlertRule)
