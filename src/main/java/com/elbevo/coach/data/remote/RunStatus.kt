/*
 * Three run states, whose declaration order sets their ordinals and natural comparison.
 */
package com.elbevo.coach.data.remote

enum class RunStatus {
    AVAILABLE,
    IN_PROGRESS,
    PLANNED,
}
