/*
 * Lists four trend values, keeping NEUTRAL and NONE as separate cases.
 */
package com.elbevo.coach.domain.model

enum class Trend { GAINING, LOSING, NEUTRAL, NONE }
