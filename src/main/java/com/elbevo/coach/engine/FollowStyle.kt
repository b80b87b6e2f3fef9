package com.elbevo.coach.engine

/**
 * Estilo ao seguir a sessão.
 */
enum class FollowStyle {
    /**
     * Declaration order fixes each ordinal and the order of entries.
     */
    FULL,

    SHORT,

    MINIMAL,
}
